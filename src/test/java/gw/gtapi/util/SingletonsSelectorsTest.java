/*
 * Tests the default generator, which takes its words, names and addresses from selector files on
 * the class path. column loads a selector file and returns the set of values in one CSV column, so
 * each generated value can be checked against the file's contents.
 */
package gw.gtapi.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import gw.gtapi.util.selectors.CSVUtil;
import gw.gtapi.util.selectors.ResourceFileSelector;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;

public class SingletonsSelectorsTest {

    private static Set<String> column(String file, int index) {
        return ResourceFileSelector.loadListFromDefaultLocation(file).stream()
                .map(line -> CSVUtil.parseLine(line)[index]).collect(Collectors.toSet());
    }

    @Test
    public void theDefaultGeneratorReadsTheSelectorFiles() {
        AbstractRandomGeneration generator = Singletons.initialize();
        assertTrue(generator instanceof RandomGenerationSelectors);
        // Asking Singletons for the generator again returns the same instance that initialize
        // created.
        assertSame(generator, Singletons.getGenerator());

        Set<String> words = column("/selectors/words.txt", 0);
        String[] three = generator.randomWords(3).split(" ");
        assertEquals(3, three.length);
        // Each of the three words appears in the first column of words.txt.
        assertTrue(words.containsAll(List.of(three)));
        String sentence = generator.randomSentence(4);
        assertTrue(sentence, sentence.matches("[A-Z][a-z]*( [a-z]+){3}\\."));
        // A paragraph of two sentences splits into two parts on a period followed by a space.
        assertEquals(2, generator.randomParagraph(2, 3, 5).split("\\. ").length);

        AbstractRandomGeneration.PersonName name = generator.randomPersonName();
        // First and last names both come from the second CSV column of their files.
        assertTrue(column("/selectors/firstnames.txt", 1).contains(name.firstName()));
        assertTrue(column("/selectors/lastnames.txt", 1).contains(name.lastName()));
        assertTrue(generator.randomEmailAddress().matches("[a-z]+\\.[a-z]+@[a-z.]+"));
        // GT_SELECTOR_COMPANYNAME_FILE (set by the build) names a file of one 70-character name, cut to 60
        assertEquals("The Exceedingly Long Company Name Of Example Holdings Intern", generator.randomCompanyName());

        assertEquals(Set.of("CA", "IL", "NY", "TX", "WA"), Set.copyOf(generator.randomAddressAvailableStates()));
        // The state is matched without regard to case, so lowercase ny returns an address in NY.
        AbstractRandomGeneration.AddressContainer address = generator.randomAddressForState("ny");
        assertEquals("NY", address.getState());
        assertTrue(Set.of("New York", "Albany").contains(address.getCounty()));
        // The point holds a positive decimal followed by a negative one, and the postal code is
        // five digits.
        assertTrue(address.getSpatialPoint().matches("POINT\\(\\d+\\.\\d+ -\\d+\\.\\d+\\)"));
        assertTrue(address.getPostalCode().matches("\\d{5}"));
    }
}
