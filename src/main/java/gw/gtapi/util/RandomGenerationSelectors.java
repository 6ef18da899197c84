/*
 * Generates random data from the selector classes, each created once on first use inside a static
 * LockingLazyVar and shared by every instance of this generator. Names, company names, words and
 * addresses come straight from their selectors. Email addresses reuse a random person name, and
 * addresses are copied field by field into the base class's AddressContainer.
 */
package gw.gtapi.util;

import gw.gtapi.util.selectors.AddressSelector;
import gw.gtapi.util.selectors.AddressSelectorContainer;
import gw.gtapi.util.selectors.CompanyNameSelector;
import gw.gtapi.util.selectors.FirstNameSelector;
import gw.gtapi.util.selectors.LastNameSelector;
import gw.gtapi.util.selectors.WordSelector;

import java.util.Arrays;
import java.util.List;

public class RandomGenerationSelectors extends AbstractRandomGeneration {

    @Override
    public void initialize() {

    }

    @Override
    public String getDescription() {
        return "IS platform Selectors";
    }

    private static final LockingLazyVar<WordSelector> wordSelector = new LockingLazyVar<WordSelector>() {
        @Override
        protected WordSelector init() {
            return new WordSelector(0,1);
        }
    };
    @Override
    public String randomWords(int numberOfWords) {
        // The trim drops any space at either end of the joined words.
        return wordSelector.get().randomWords(numberOfWords, " ").trim();
    }


    private static final LockingLazyVar<FirstNameSelector> firstNameSelector = new LockingLazyVar<FirstNameSelector>() {
        @Override
        protected FirstNameSelector init() {
            return new FirstNameSelector(); }
    };

    private static final LockingLazyVar<LastNameSelector> lastNameSelector = new LockingLazyVar<LastNameSelector>() {
        @Override
        protected LastNameSelector init() {
            return new LastNameSelector(); }
    };

    @Override
    public PersonName randomPersonName() {
        // First and last names come from separate selectors, so they are combined independently.
        String firstName = firstNameSelector.get().getValue();
        String lastName = lastNameSelector.get().getValue();
        return new PersonName(firstName, lastName);
    }


    private static final LockingLazyVar<CompanyNameSelector> companyNameSelector = new LockingLazyVar<CompanyNameSelector>() {
        @Override
        protected CompanyNameSelector init() {
            return new CompanyNameSelector(); }
    };

    @Override
    public String randomCompanyName() {
        return companyNameSelector.get().getValue();
    }

    @Override
    public String randomEmailAddress() {
        List<String> domains = Arrays.asList("acme.example", "gmail.com", "outlook.com", "icloud.com", "yahoo.com");
        return randomPersonName().userName() + "@" + RandomizationUtil.getRandomFromList(domains);
    }


    private static final LockingLazyVar<AddressSelector> addressSelector = new LockingLazyVar<AddressSelector>() {
        @Override
        protected AddressSelector init() {
            return new AddressSelector(); }
    };

    @Override
    public AddressContainer randomAddress() {
        AddressSelectorContainer address = addressSelector.get().getRandomAddress();
        // Copies each field into the base class's container, so callers get the same type as from
        // other generators.
        return new AddressContainer(
                address.getStreetAddress(), address.getCity(), address.getCounty(), address.getState(), address.getPostalCode(), address.getGeocodeStatus(), address.getSpatialPoint());
    }

    @Override
    public AddressContainer randomAddressForState(String stateCode) {
        // The state code is passed through unchecked; how null or unknown codes are handled is up
        // to AddressSelector.
        AddressSelectorContainer address = addressSelector.get().getRandomAddressForState(stateCode);
        return new AddressContainer(
                address.getStreetAddress(), address.getCity(), address.getCounty(), address.getState(), address.getPostalCode(), address.getGeocodeStatus(), address.getSpatialPoint());
    }

    @Override
    public List<String> randomAddressAvailableStates() {
        return addressSelector.get().getListOfAvailableStates();
    }

}
