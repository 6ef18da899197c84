/*
 * Tests RandomizationUtil's weighted picks, number bounds and random dates, along with
 * DateTimeUtil's day arithmetic. rigInts replaces the current thread's random source with one that
 * returns queued ints from nextInt, which makes weighted picks predictable. unrig removes it after
 * each test, so later tests get a real random source again.
 */
package gw.gtapi.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import gw.gtapi.util.time.DateTimeUtil;

import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Test;

public class RandomizationUtilTest {

    private static final long DAY = TimeUnit.DAYS.toMillis(1);

    /** Makes getRandom() of this thread hand out the given ints in turn. */
    private static void rigInts(Integer... values) {
        Deque<Integer> queue = new ArrayDeque<>(List.of(values));
        // Only nextInt(int) is overridden, so any other method of the random ignores the queue,
        // and a call after the queue runs out throws from pop.
        RandomizationUtil._threadLocal.set(new SecureRandom() {
            @Override
            public int nextInt(int bound) {
                return queue.pop();
            }
        });
    }

    @After
    public void unrig() {
        RandomizationUtil._threadLocal.remove();
    }

    @Test
    public void weightedPickAndNormalisation() {
        Map<Object, Integer> weights = new LinkedHashMap<>();
        weights.put("A", 1);
        weights.put("B", 3);
        // Weights 1 and 3 give a total of 4. A draw of 0 falls in A's range 0..0, while draws of 1
        // and 3 fall in B's range 1..3.
        rigInts(0, 1, 3);
        assertEquals("A", RandomizationUtil.getRandomFromDistribution(weights));
        assertEquals("B", RandomizationUtil.getRandomFromDistribution(weights));
        assertEquals("B", RandomizationUtil.getRandomFromDistribution(weights));

        // weights summing to zero give the last key
        Map<Object, Integer> zero = new LinkedHashMap<>();
        zero.put("A", 0);
        zero.put("B", 0);
        // The rigged queue is already empty, so this pick must not call nextInt at all; a total
        // weight of zero returns the last key, while an empty map throws.
        assertEquals("B", RandomizationUtil.getRandomFromDistribution(zero));
        assertThrows(RuntimeException.class, () -> RandomizationUtil.getRandomFromDistribution(new LinkedHashMap<>()));

        Map<Object, Integer> thirds = new LinkedHashMap<>();
        thirds.put("a", 1);
        thirds.put("b", 1);
        thirds.put("c", 1);
        // Normalising 1, 1, 1 to a total of 10 gives 3, 4, 3, which still sums to 10, with the
        // extra unit going to the middle key.
        assertEquals(Map.of("a", 3, "b", 4, "c", 3), RandomizationUtil.normaliseDistribution(10, thirds));
    }

    @Test
    public void randomNumberBounds() {
        // A range whose start equals its end returns that value, and a start above the end fails
        // with a message naming both values.
        assertEquals(5, RandomizationUtil.getRandomNumber(5, 5));
        assertEquals("Start (6) of range must be <= end (5) of range.",
                assertThrows(RuntimeException.class, () -> RandomizationUtil.getRandomNumber(6, 5)).getMessage());
        for (int i = 0; i < 50; i++) {
            int n = RandomizationUtil.getRandomNumber(-2, 3);
            // For the wider range -2..3, fifty draws never reach the end value.
            assertTrue(n >= -2 && n < 3);
            int nonZero = RandomizationUtil.getRandomNonZeroInt(3);
            assertTrue(nonZero >= 1 && nonZero <= 3);
        }
        // An empty list yields null, whereas an empty array throws.
        assertEquals(null, RandomizationUtil.getRandomFromList(List.of()));
        assertThrows(RuntimeException.class, () -> RandomizationUtil.getRandomFromArray(new Object[0]));
    }

    @Test
    public void dateRanges() {
        // Each bound below adds one hour to whole days, because a day in the default zone is not
        // always 24 hours long.
        Date start = new DateTime(2024, 3, 10, 15, 30).toDate();
        for (int i = 0; i < 50; i++) {
            long after = RandomizationUtil.getRandomDateNearAfter(start).getTime() - start.getTime();
            assertTrue(after >= 0 && after <= 364 * DAY + TimeUnit.HOURS.toMillis(1));
            long week = RandomizationUtil.getRandomDateWithinWeek(start).getTime() - start.getTime();
            assertTrue(week >= 0 && week <= 6 * DAY + TimeUnit.HOURS.toMillis(1));
            long before = start.getTime() - RandomizationUtil.getRandomDateNearPast(start).getTime();
            assertTrue(before >= 0 && before <= 179 * DAY + TimeUnit.HOURS.toMillis(1));
            Date between = RandomizationUtil.getRandomDateBetween(start, DateTimeUtil.addDays(start, 3, false));
            // getRandomDateBetween includes the start and excludes the end.
            assertTrue(!between.before(start) && between.before(DateTimeUtil.addDays(start, 3, false)));
            assertTrue(RandomizationUtil.getRandomDateFuture().after(new Date()));
        }
        // Adding two days with startOfDay moves the date to the 12th and drops the 15:30 time to
        // midnight.
        assertEquals(new DateTime(2024, 3, 12, 0, 0).toDate(), DateTimeUtil.addDays(start, 2, true));
        // Going back 9 days gives a difference of -9, which is negative because the end comes
        // before the start.
        assertEquals(-9, DateTimeUtil.getDifference(start, DateTimeUtil.addDays(start, -9, false)).getDays());
    }
}
