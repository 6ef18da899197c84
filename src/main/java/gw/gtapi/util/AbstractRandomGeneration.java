/*
 * Base for random test-data generators: subclasses supply words, person and company names, email
 * addresses and addresses, while this class builds sentences and paragraphs on top of randomWords.
 * The two inner classes are plain value holders that subclasses return; being non-static, they can
 * only be created from within a generator instance.
 */
package gw.gtapi.util;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractRandomGeneration {

    public abstract void initialize();
    public abstract String getDescription();

    abstract public String randomWords(int numberOfWords);

    public String randomSentence(int numberOfWords) {
        return StringUtils.capitalize(randomWords(numberOfWords)) + ".";
    }

    /**
     * Each sentence gets a word count from min to max inclusive, because getRandomNumber excludes
     * its upper bound; e.g. min 3 and max 5 call getRandomNumber(3, 6), which yields 3, 4 or 5.
     * Zero sentences give an empty string.
     */
    public String randomParagraph(int numberOfSentences, int numberOfWordsMin, int numberOfWordsMax) {
        String paragraph = "";
        for (int i = 0; i < numberOfSentences; i++) {
            int numberOfWords = RandomizationUtil.getRandomNumber(numberOfWordsMin, numberOfWordsMax + 1);
            // Each new sentence goes in front, leaving a trailing space that the trim below
            // removes.
            paragraph = randomSentence(numberOfWords) + " " + paragraph;
        }
        return paragraph.trim();
    }

    public class PersonName {

        private final String _firstName;
        private final String _lastName;

        public PersonName(String firstName, String lastName) {
            _firstName = firstName;
            _lastName = lastName;
        }

        public String firstName() {
            return _firstName;
        }

        public String lastName() {
            return _lastName;
        }

        public String fullName() {
            return _firstName + " " + _lastName;
        }

        public String userName() {
            // Whitespace inside each part is removed before lowercasing, so "Mary Ann" and "Van
            // Dyke" give "maryann.vandyke".
            return StringUtils.deleteWhitespace(_firstName).toLowerCase() + "." + StringUtils.deleteWhitespace(_lastName).toLowerCase();
        }

    }
    abstract public PersonName randomPersonName();
    abstract public String randomCompanyName();
    abstract public String randomEmailAddress();

    public class AddressContainer {

        private String _addressLine;
        private String _city;
        private String _county;
        private String _state;
        private String _postalCode;
        private String _geocodeStatus;
        private String _spatialPoint;

        public AddressContainer( String addressLine, String city, String county, String state, String postalCode, String geocodeStatus, String spatialPoint) {
            _addressLine = addressLine;
            _city = city;
            _county = county;
            _state = state;
            _postalCode = postalCode;
            _geocodeStatus = geocodeStatus;
            _spatialPoint = spatialPoint;
        }

        public String getStreetAddress() {
            return _addressLine;
        }
        public String getCity() {
            return _city;
        }
        public String getCounty() {
            return _county;
        }
        public String getState() {
            return _state;
        }
        public String getPostalCode() {
            return _postalCode;
        }
        public String getGeocodeStatus() {
            return _geocodeStatus;
        }
        public String getSpatialPoint() {
            return _spatialPoint;
        }
    }
    abstract public AddressContainer randomAddress();

    /**
     * @param stateCode use null for no constraint
     */
    abstract public AddressContainer randomAddressForState(String stateCode);

    /**
     * State codes that randomAddressForState accepts; its stateCode argument is expected to be one
     * of these.
     */
    abstract public List<String> randomAddressAvailableStates();
}
