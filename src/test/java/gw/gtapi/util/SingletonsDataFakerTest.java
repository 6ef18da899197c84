/*
 * Tests the DataFaker generator that Singletons.initialize selects by name, together with
 * USAddressMaker and the restart of SingleThreadProducer. The class sets the default locale to US
 * first. The address checks expect US states, and USAddressMaker throws under another locale.
 */
package gw.gtapi.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.Test;

public class SingletonsDataFakerTest {

    @BeforeClass
    public static void usLocale() {
        Locale.setDefault(Locale.US);
    }

    @Test
    public void dataFakerIsChosenByName() {
        AbstractRandomGeneration generator = Singletons.initialize("DataFaker");
        assertEquals("Data Faker", Singletons.getGeneratorDescription());

        // Words are lowercase and separated by spaces, and a sentence starts with a capital letter
        // and ends with a period.
        assertTrue(generator.randomWords(5).matches("[a-z]+( [a-z]+){4}"));
        assertTrue(generator.randomSentence(3).matches("[A-Z][a-z]*( [a-z]+){2}\\."));
        assertFalse(generator.randomPersonName().fullName().isBlank());
        assertFalse(generator.randomCompanyName().isBlank());
        assertTrue(generator.randomEmailAddress().contains("@"));

        List<String> states = generator.randomAddressAvailableStates();
        assertTrue(states.containsAll(List.of("CA", "TX", "NY")));
        AbstractRandomGeneration.AddressContainer address = generator.randomAddressForState("TX");
        assertEquals("TX", address.getState());
        assertNotNull(address.getCounty());
        // The spatial point is text of the form POINT(x y), with two signed decimals.
        assertTrue(address.getSpatialPoint(), address.getSpatialPoint().matches("POINT\\(-?[\\d.]+ -?[\\d.]+\\)"));
        // An unknown state fails with a message that names the state.
        assertEquals("randomAddressForState(ZZ), the state 'ZZ' is not available",
                assertThrows(RuntimeException.class, () -> generator.randomAddressForState("ZZ")).getMessage());
    }

    @Test
    public void usAddressMakerSkipsExcludedStatesAndNeedsTheUsLocale() {
        Singletons.initialize("DataFaker");
        List<String> excluded = List.of("CA", "TX", "NY", "FL");
        for (int i = 0; i < 20; i++) {
            USAddressMaker address = new USAddressMaker(excluded);
            // Over twenty draws, none of the excluded states is picked.
            assertFalse(excluded.contains(address.getState()));
            assertNotNull(address.getCounty());
            assertTrue(address.getZipCode().matches("\\d{5}"));
        }

        // The constructor throws under a Japanese default locale, and the finally restores US so
        // the later checks are not affected.
        Locale.setDefault(Locale.JAPAN);
        try {
            assertThrows(UnsupportedOperationException.class, USAddressMaker::new);
        } finally {
            Locale.setDefault(Locale.US);
        }
    }

    /**
     * The timeout ends the test if the latch never opens or getNextItem blocks forever.
     */
    @Test(timeout = 10000)
    public void aProducerRestartsAfterItsSupplierThrows() throws InterruptedException {
        AtomicInteger calls = new AtomicInteger();
        CountDownLatch producerDied = new CountDownLatch(1);
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        // The first producer thread dies from an uncaught exception, and this handler counts down
        // the latch so the test waits until that has happened.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> producerDied.countDown());
        try {
            // the second call throws, so the first producer dies with one item queued
            SingleThreadProducer<Integer> producer = new SingleThreadProducer<>(4, () -> {
                if (calls.incrementAndGet() == 2) {
                    throw new IllegalStateException("supplier failed");
                }
                return calls.get();
            });
            producerDied.await();
            assertEquals(1, (int) producer.getNextItem());
            assertEquals(3, (int) producer.getNextItem());
        } finally {
            // The default handler is shared by the whole JVM, so it is restored even if an
            // assertion fails.
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}
