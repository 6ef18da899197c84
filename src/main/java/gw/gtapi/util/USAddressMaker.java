package gw.gtapi.util;

import java.util.List;
import java.util.Locale;

import net.datafaker.Faker;
import net.datafaker.providers.base.Address;

/**
 * @deprecated Use gw.addressmaker.Address.tryToMakeAddressFromMultipleQueries(..) from new AddressMaker API
 */
@Deprecated
public class USAddressMaker {
    private String _streetAddress;
    private String _city;
    private String _zipCode;
    private String _county;
    private String _state;

    /**
     * @deprecated Use gw.addressmaker.Address.tryToMakeAddressFromMultipleQueries(..) from new AddressMaker API
     */
    @Deprecated
    public USAddressMaker() {
        this(null);
    }

    /**
     * @deprecated Use gw.addressmaker.Address.tryToMakeAddressFromMultipleQueries(..) from new AddressMaker API
     */
    @Deprecated
    public USAddressMaker(List<String> excludedStates) {
        // only the en-US locale is supported since the US address format is so unique
        if (!Locale.US.equals(Locale.getDefault())) {
            // Only an exact en-US default locale passes. Anything else throws before any data is
            // generated.
            throw new UnsupportedOperationException("USAddressMaker DOES NOT support non-US locale. Locale requested => " + Locale.getDefault());
        }
        // A null list means no states are excluded.
        excludedStates = excludedStates == null
                ? List.of()
                : excludedStates;
        Faker faker = RandomGenerationDataFaker.getFaker();
        Address address = faker.address();
        // There is no retry limit. If excludedStates covers every state the faker can return, this
        // loop never ends.
        do {
            // loop until a valid combination of State and Zip Code is found
            this._state = address.stateAbbr();
            this._zipCode = address.zipCodeByState(_state);
            // The county is reset each pass so that a county from an earlier pass cannot end the
            // loop when this lookup throws.
            this._county = null;
            try {
                /* Some Zip Codes found by this method have no mapping to a US county in the Datafaker library, so
                this method throws on those; ignore and keep retrying until success */
                this._county = address.countyByZipCode(_zipCode);
            } catch (Exception e) {
            }
        } while (_county == null || excludedStates.contains(_state));
        // Street and city are drawn independently of the chosen state and zip code, so they need
        // not match them.
        this._streetAddress = address.streetAddress();
        this._city = address.cityName();
    }

    public String getStreetAddress() {
        return this._streetAddress;
    }

    public String getCity() {
        return this._city;
    }

    public String getZipCode() {
        return this._zipCode;
    }

    public String getCounty() {
        return this._county;
    }

    public String getState() {
        return this._state ;
    }

}
