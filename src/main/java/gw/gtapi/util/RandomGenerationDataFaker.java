/*
 * Generates random data through the DataFaker library, using one lazily created, shared
 * ThreadSafeDataFaker built for the JVM default locale. Each kind of value is drawn from its own
 * SingleThreadProducer of capacity 400, held in a nested class so that none is created until a
 * method first needs it. initialize() warms up the faker and loads the state codes from the
 * bundled /en/address.yml. It must run before randomAddressForState gets a non-null state or
 * randomAddressAvailableStates is read, since the state list is null until then.
 */
package gw.gtapi.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.datafaker.providers.base.Address;
import net.datafaker.providers.base.Internet;
import net.datafaker.providers.base.Lorem;
import net.datafaker.providers.base.Name;

import org.yaml.snakeyaml.Yaml;

public class RandomGenerationDataFaker extends AbstractRandomGeneration{

    /**
     * Shared by all instances and replaced on each initialize() call.
     */
    private static List<String> _availableStates = null;

    private static final LockingLazyVar<ThreadSafeDataFaker> FAKER_LOCKING_LAZY_VAR = new LockingLazyVar<ThreadSafeDataFaker>() {
        @Override
        protected ThreadSafeDataFaker init() {
            return new ThreadSafeDataFaker(Locale.getDefault());
        }
    };

    public static ThreadSafeDataFaker getFaker() {
        return FAKER_LOCKING_LAZY_VAR.get();
    }

    @Override
    public void initialize() {
        // Calls one method on every provider used below, so their data is loaded before the first
        // real request.
        initialize(fkr -> {
            fkr.address().cityName();
            fkr.name().firstName();
            fkr.company().name();
            fkr.internet().emailAddress();
            fkr.lorem().paragraph();
        });
        Map<String, Object> yamlMap;
        try (InputStream is = getClass().getResourceAsStream("/en/address.yml")) {
            yamlMap = (Map<String, Object>) new Yaml().load(is);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Map<String, Object> locale = (Map<String, Object>) yamlMap.get("en");
        Map<String, Object> faker = (Map<String, Object>) locale.get("faker");
        Map<String, Object> address = (Map<String, Object>) faker.get("address");
        // The keys of address.postcode_by_state under en.faker are the state codes this generator
        // offers.
        Map<String, List<String>> postcode_by_state = (Map<String, List<String>>) address.get("postcode_by_state");
        _availableStates = new ArrayList<>(postcode_by_state.keySet());
    }

    @Override
    public String getDescription() {
        return "Data Faker";
    }

    /**
     * Preloads the shared faker by running the given consumer against it.
     */
    public static void initialize(Consumer<ThreadSafeDataFaker> preloader) {
        getFaker().preload(preloader);
    }

    /**
     * Lazy load of faker into jvm by extra layer of indirection.
     * Do not create a faker unless needed,
     */
    private static class SingletonHolder {
        /**
         * The same capacity is used for all five producers, each fed by a supplier that reads from
         * the shared faker.
         */
        private static final int singleThreadProducerCapacity = 400;

        private final static SingleThreadProducer<Lorem> FAKER_LOREM = new SingleThreadProducer<Lorem>(
                SingletonHolder.singleThreadProducerCapacity,
                () -> getFaker().lorem());

        private final static SingleThreadProducer<Name> FAKER_PERSON_NAME = new SingleThreadProducer<Name>(
                SingletonHolder.singleThreadProducerCapacity,
                () -> getFaker().name());

        private final static SingleThreadProducer<String> FAKER_COMPANY_NAME = new SingleThreadProducer<String>(
                SingletonHolder.singleThreadProducerCapacity,
                () -> getFaker().company().name());

        private final static SingleThreadProducer<Internet> FAKER_INTERNET = new SingleThreadProducer<Internet>(
                SingletonHolder.singleThreadProducerCapacity,
                () -> getFaker().internet());

        private final static SingleThreadProducer<Address> FAKER_ADDRESS = new SingleThreadProducer<Address>(
                SingletonHolder.singleThreadProducerCapacity,
                () -> getFaker().address());
    }

    @Override
    public String randomWords(int numberOfWords) {
        // Words come back space-joined and uncapitalised; randomSentence in the base class adds
        // the capital and the period.
        return String.join(" ", SingletonHolder.FAKER_LOREM.getNextItem().words(numberOfWords));
    }

    @Override
    public PersonName randomPersonName() {
        Name name = SingletonHolder.FAKER_PERSON_NAME.getNextItem();
        return new PersonName(name.firstName(), name.lastName());
    }

    @Override
    public String randomCompanyName() {
        return SingletonHolder.FAKER_COMPANY_NAME.getNextItem();
    }

    @Override
    public String randomEmailAddress() {
        return SingletonHolder.FAKER_INTERNET.getNextItem().emailAddress();
    }

    @Override
    public AddressContainer randomAddress() {
        return randomAddressForState(null);
    }

    @Override
    public AddressContainer randomAddressForState(String stateCode) {
        // Unknown codes fail here, before any address is drawn.
        if (stateCode != null && !randomAddressAvailableStates().contains(stateCode)) {
            throw new RuntimeException("randomAddressForState("+stateCode+"), the state '"+stateCode+"' is not available");
        }
        Address address = SingletonHolder.FAKER_ADDRESS.getNextItem();
        String state;
        String zipCode;
        String county;
        // Draws a random state, a zip code in that state and the zip's county. It repeats until a
        // county is found and, when a state was asked for, the drawn state matches it. A failed
        // county lookup counts as no county.
        do {
            state = address.stateAbbr();
            zipCode = address.zipCodeByState(state);
            try {
                county = address.countyByZipCode(zipCode);
            } catch (Exception ex) {
                county = null;
            }
        } while (county == null || (stateCode != null && !stateCode.equals(state)));

        // Street and city come from separate draws and are not tied to the state or zip. The
        // geocode status is always "failure", and the point is "POINT(" plus latLon joined by a
        // space plus ")".
        return new AddressContainer( address.streetAddress(), address.cityName(), county, state, zipCode, "failure", "POINT(" + address.latLon(" ") + ")");
    }

    @Override
    public List<String> randomAddressAvailableStates() {
        // Returns the field itself, not a copy.
        return _availableStates;
    }
}
