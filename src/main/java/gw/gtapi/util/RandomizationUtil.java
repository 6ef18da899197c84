package gw.gtapi.util;

import gw.gtapi.util.time.DateTimeUtil;

import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Class for generating random data for creating test object
 */
public class RandomizationUtil {

    /**
     * Each thread gets its own SecureRandom, so threads do not share one generator.
     */
    static ThreadLocal<SecureRandom> _threadLocal = new ThreadLocal<SecureRandom>() {
        @Override
        synchronized protected java.security.SecureRandom initialValue() {
            return new SecureRandom();
        }
    };
    public static SecureRandom getRandom() {
        return _threadLocal.get();
    }

    /**
     * Returns null for a null or empty list, unlike the set and array variants, which throw.
     */
    public static <T> T getRandomFromList(List<T> l) {
        if (l == null || l.size() == 0) {
            return null;
        }
        return l.get(RandomizationUtil.getRandomNumber(l.size()));
    }
    public static <T> List<T> getRandomSubsetFromList(List<T> l, int numElements) {
        // Works on a copy, so the input list is untouched. Collections.shuffle uses its own random
        // source, not getRandom(). If numElements is at least the size, all elements are returned.
        List<T> listShuffled = new ArrayList<>(l);
        Collections.shuffle(listShuffled);
        if (listShuffled.size() <= numElements ) {
            return listShuffled; // take all
        }
        return listShuffled.stream().limit(numElements).collect(Collectors.toList());
    }
    /**
     * @param set set to find a random element from.
     * @return random element from the set.
     */
    public static <T> T getRandomFromSet(Set<T> set) {
        if (set == null || set.isEmpty()) {
            throw new RuntimeException("Could not find random object from Set because Set was null or empty");
        }
        return (T) getRandomFromArray(set.toArray());
    }
    public static Object getRandomFromArray(Object[] objects) {
        if (objects == null || objects.length == 0) {
            throw new RuntimeException("Could not find random object from array because array was null or empty");
        }
        return objects[RandomizationUtil.getRandomNumber(objects.length)];
    }
    /**
     * Calls the static getAllTypeKeys by reflection. Any failure is printed and ends in the same
     * exception as an empty list.
     */
    public static Object getRandomFromTypeList(Class typeKeyClass) {
        try {
            Method m = typeKeyClass.getMethod("getAllTypeKeys");
            List l = (List) m.invoke(null);
            if (l.size() > 0) {
                return l.get(RandomizationUtil.getRandomNumber(l.size()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        throw new RuntimeException("Could not find random object from typelist because typelist was null or empty");
    }

    /**
     * Get random object from distribution.
     * @return a random key within the distribution, randomly selected based upon bucketNumber
     *            (individual count displayed as map value); throws if the distribution is empty.
     */
    public static Object getRandomFromDistribution(Map<Object, Integer> distribution) {
        // Weighted pick. For example, with {A:1, B:3} the total is 4 and rand is 0 to 3: 0 selects
        // A and 1 to 3 select B. The order follows the map's iteration.
        Set<Map.Entry<Object, Integer>> entries = distribution.entrySet();
        int total = 0;
        int size = entries.size();
        if (size == 0) {
          throw new RuntimeException("Could not return random object from distribution because distribution was null or empty");
        }
        int[] buckets = new int[size];
        Object[] objArr = new Object[size];
        Iterator<Map.Entry<Object, Integer>> iterator = entries.iterator();

        for (int i=0; iterator.hasNext() && i < size; i++) {
          Map.Entry<Object, Integer> entry = iterator.next();
          objArr[i] = entry.getKey();
          buckets[i] = entry.getValue();
          total += buckets[i];
        }


        int rand = RandomizationUtil.getRandomNumber(total);
        total = 0;

        for (int j=0; j<buckets.length; j++) {
          int num = buckets[j];
          total += num;
          if (total > rand) {
            return objArr[j];
          }
        }
        // Reached when the weights sum to zero. rand is then 0 and no running total exceeds it.
        return objArr[objArr.length-1];

    }

    /**
    * Distribution bucket has a number assigned to it.  Sum the total of the buckets.
    *    for each bucket percentage = (distributionBucketNum / sum ) * totalNumber
    *     let remainder = <amount rounded down>
    */
    public static Map<Object, Integer> normaliseDistribution(int totalNumber, Map<Object, Integer> distribution) {
     // Scales the weights to sum to totalNumber, carrying fractional parts forward and rounding up
     // once they pass 0.5. For example, 10 over {a:1, b:1, c:1} gives a factor of 3.33, and the
     // values become 3, 4 and 3.
     Map<Object, Integer> retDistribution = new HashMap<>();
        Collection<Integer> innerNumber = distribution.values();
        int startTotal = 0;
        for (Integer anInnerNumber : innerNumber) {
            startTotal += anInnerNumber;
        }
        double factor = (double) totalNumber/(double) startTotal;
        double remainder = 0;
        Set keySet = distribution.keySet();
        for (Object key : keySet) {
            Integer origValue = distribution.get(key);
            double value = Math.floor(factor * origValue);
            remainder += ((factor * origValue) - value);
            // round
            if (remainder > 0.5) {
                value = value + 1;
                remainder = remainder - 1;
            }
            retDistribution.put(key, (int) value);

        }
        return retDistribution;
    }

    public static char getRandomAlphaCharacter() {
        // 'a' plus 0 to 25 gives a lowercase letter, which is uppercased with about even odds.
        char c = (char) ('a' + getRandomNumber(26));
        if (getRandom().nextFloat() > 0.5f) {
            c = Character.toUpperCase(c);
        }
        return c;
    }

    public static String getRandomAlphaString(int numChars) {
        StringBuilder strBuf = new StringBuilder();
        for (int i = 0; i < numChars; i++) {
            strBuf.append(getRandomAlphaCharacter());
        }
        return strBuf.toString();
    }
    public static Date getRandomDateFuture() {
        // The year is one of the 20 after the current one. The past variant below uses 1980 to 1999.
        return getRandomDate(Calendar.getInstance().get(Calendar.YEAR) + 1 + (int) (getRandom().nextFloat() * 20));
    }
    public static Date getRandomDatePast() {
        return getRandomDate(1980 + (int) (getRandom().nextFloat() * 20.0));
    }

    /**
     * gets a random date less than 365 days after param date.
     */
     public static Date getRandomDateNearAfter(Date date) {
         //   (365 days - 0 days) + 0 days;
        int numberOfDays = getRandomNumber(365);
        // 0 to 364 days, so the same date is possible.
        return DateTimeUtil.addDays(date, numberOfDays, false);
    }

    public static Date getRandomDateWithinWeek(Date date) {
        //   (7 days) + day;
        int numberOfDays = getRandomNumber(7);
        // 0 to 6 days forward.
        return DateTimeUtil.addDays(date, numberOfDays, false);
    }
    /**
     * gets a random date less than 180 days before today.
     */
    public static Date getRandomDateNearPast() {
        Date today = DateTimeUtil.getNow();
        int numDaysFromToday = RandomizationUtil.getRandomNumber(180);
        return DateTimeUtil.addDays(today, -numDaysFromToday, false);
    }

    /**
     * gets a random date less than 180 days before date.
     */
    public static Date getRandomDateNearPast(Date date) {

        int numDaysFromDate =  RandomizationUtil.getRandomNumber(180);
        return DateTimeUtil.addDays(date, -numDaysFromDate, false);
    }

    /**
     * generate random date.
     */
    public static Date getRandomDate(int year) {
        // The month is 0 to 11 and the day 0 to 30. Lenient mode rolls overflow forward, and day 0
        // becomes the previous month's last day. Milliseconds keep the current time's value.
        int month = (int) (getRandom().nextFloat() * 12.0);
        int date = (int) (getRandom().nextFloat() * 31.0);
        int hour = (int) (getRandom().nextFloat() * 24.0);
        int minute = (int) (getRandom().nextFloat() * 60.0);
        int second = (int) (getRandom().nextFloat() * 60.0);
        Calendar c = Calendar.getInstance();
        c.setLenient(true);
        c.set(year, month, date, hour, minute, second);
        return c.getTime();
    }
    /**
     * generte random date between two dates. (randomizes the days)
     */
    public static java.util.Date getRandomDateBetween(java.util.Date d1, java.util.Date d2) {
         // The gap uses the absolute difference, and the offset is counted forward from the earlier date.
         int days = getRandomNumber(Math.abs(DateTimeUtil.getDifference(d1, d2).getDays()));
         return DateTimeUtil.addDays(d1.before(d2) ? d1 : d2, days, false);
    }
    public static int getRandomNumber(int end) {
        return getRandomNumber(0, end);
    }
    /**
     * start is inclusive and end exclusive. Equal bounds return start, and start > end throws. A
     * span above Integer.MAX_VALUE overflows, and nextInt then rejects it.
     */
    public static int getRandomNumber(int start, int end) {
        if (start == end) {
            return start;
        } else if (start > end) {
            throw new RuntimeException("Start (" + start + ") of range must be <= end ("+end+") of range.");
        } else {
            return getRandom().nextInt(end - start) + start;
        }
    }

    public static int getRandomInRange(int[] range) {
        // The assert only runs with -ea. Without it, a shorter array throws an index error and a
        // longer one uses its first two values.
        assert (range.length == 2) : "length of range must be exactly 2 but was: " + range.length;
        return getRandomNumber(range[0], range[1]);
    }

    public static int getRandomInIntegerRange(Integer[] range) {
        assert range.length == 2 : "length of range must be exactly 2 but was: " + range.length;
        return getRandomNumber(range[0], range[1]);
    }

    /**
     * Random num between min and max, examine standard bell curve get random then the std_dev above or below
     * multiplier depends on if the number is negative or positive.
     */
    public static int getRandomBellCurve(int min, int mean, int max) {
        // The Gaussian is scaled so that three standard deviations reach min below the mean or max
        // above it, which allows asymmetric spreads. For example, min 0, mean 10, max 40 gives
        // 3.33 below and 10 above. The result is clipped to [min, max].
        double gauss = getRandom().nextGaussian();
        double range = gauss < 0 ? ((mean-min) / 3.0) : ((max-mean) / 3.0);
        double offset = gauss * range;
        double result = mean +  offset;
        int resultInt = (int) Math.round(result);
        resultInt = Math.max(min, resultInt); //clip max/min
        resultInt = Math.min(max, resultInt);
        return resultInt;
    }
    public static boolean getRandomBoolean() {
        return getRandom().nextBoolean();
    }

    /**
     * @return Boolean
     */
    public static Boolean getRandomBooleanValue() {
        return RandomizationUtil.getRandomBoolean();
    }

    /**
     *  get a random number between 1 and x inclusive.
     */
    public static int getRandomNonZeroInt(int x) {
        // Draws 0 to x-1 and maps 0 to x, giving 1 to x. x of 0 returns 0, and a negative x
        // throws.
        int random = RandomizationUtil.getRandomNumber(x);
        if(random == 0) return x;
        return random;
    }
    public static double getRandomDouble() {
        return getRandom().nextDouble();
    }

}
