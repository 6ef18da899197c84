/*
 * Tests the resource-file selectors and their helpers: a weighted file read as a cumulative
 * distribution and driven by a scripted Random, CSV parsing with quotes, Excel forms and lines
 * continued from a supplier, address rows with and without a county column, address lookup by
 * state with case-insensitive names and exclusion lists, and random words joined by a separator.
 */
package gw.gtapi.util.selectors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.Test;

public class SelectorsTest {

  /** Hands out the given doubles in turn. */
  private static Random doubles(Double... values) {
    // nextDouble pops from the front, so values come in the given order; a call past the last one
    // throws from ArrayDeque.pop.
    Deque<Double> queue = new ArrayDeque<>(List.of(values));
    return new Random() {
      @Override
      public double nextDouble() {
        return queue.pop();
      }
    };
  }

  @Test
  public void weightedFileIsReadAsACumulativeDistribution() {
    // weights 2, 0, 3, 5 give the cdf 0.2, 0.5, 1.0; the zero-weight entry is never picked
    ProbabilisticResourceFileSelector selector = new ProbabilisticResourceFileSelector("/selectors-test/weighted.txt");
    // A draw equal to a bound picks that entry: 0.0 and 0.2 give a, 0.2000001 and 0.5 give b, 0.99
    // and 1.0 give c.
    selector.setRandomizer(doubles(0.0, 0.2, 0.2000001, 0.5, 0.99, 1.0));
    String[] picks = new String[6];
    for (int i = 0; i < picks.length; i++) {
      picks[i] = selector.getValue();
    }
    assertArrayEquals(new String[] {"a", "a", "b", "b", "c", "c"}, picks);

    // A missing resource ends in a RuntimeException by the time a value is asked for.
    assertThrows(RuntimeException.class, () -> new ProbabilisticResourceFileSelector("/selectors-test/missing.txt").getValue());
  }

  @Test
  public void csvLines() {
    // A quoted field keeps its comma and two adjacent commas give an empty field; a doubled quote
    // inside quotes stands for one quote.
    assertArrayEquals(new String[] {"a", "b,c", "", "d"}, CSVUtil.parseLine("a,\"b,c\",,d"));
    assertArrayEquals(new String[] {"say \"hi\"", "x"}, CSVUtil.parseLine("\"say \"\"hi\"\"\",x"));
    // Excel's ="007" form and the leading apostrophe inside quotes
    assertArrayEquals(new String[] {"007", "00123", "="}, CSVUtil.parseLine("=\"007\",\"'00123\",="));
    // A trailing comma gives a final empty field, and spaces are kept unless the second argument
    // asks for trimming.
    assertArrayEquals(new String[] {"a", ""}, CSVUtil.parseLine("a,"));
    assertArrayEquals(new String[] {"a", " b "}, CSVUtil.parseLine("a, b "));
    assertArrayEquals(new String[] {"a", "b"}, CSVUtil.parseLine("a, b ", true));

    // An unclosed quote pulls the next line from the supplier and joins the two with a newline; a
    // blank line in between stays as an empty line.
    Deque<String> next = new ArrayDeque<>(List.of("line two\",z"));
    assertArrayEquals(new String[] {"x", "line one\nline two", "z"},
        CSVUtil.parseLines("x,\"line one", false, next::poll));
    Deque<String> blank = new ArrayDeque<>(List.of("", "b\""));
    assertArrayEquals(new String[] {"a\n\nb"}, CSVUtil.parseLines("\"a", false, blank::poll));

    // An unclosed quote with no further line, or text after a closing quote, throws
    // NoSuchElementException.
    assertThrows(NoSuchElementException.class, () -> CSVUtil.parseLine("\"open"));
    assertThrows(NoSuchElementException.class, () -> CSVUtil.parseLine("\"a\"b"));
  }

  @Test
  public void addressColumnsShiftWithACounty() {
    // Seven columns put the county third and shift the remaining fields by one; with six columns
    // there is no county.
    AddressSelectorContainer withCounty = new AddressSelectorContainer(
        new String[] {"1 Main St", "Austin", "Travis", "TX", "78701", "success", "POINT(1 2)"});
    assertEquals(List.of("Travis", "TX", "78701", "success", "POINT(1 2)"), List.of(withCounty.getCounty(),
        withCounty.getState(), withCounty.getPostalCode(), withCounty.getGeocodeStatus(), withCounty.getSpatialPoint()));

    AddressSelectorContainer withoutCounty = new AddressSelectorContainer(
        new String[] {"1 Main St", "Austin", "TX", "78701", "success", "POINT(1 2)"});
    assertNull(withoutCounty.getCounty());
    assertEquals(List.of("TX", "78701", "success", "POINT(1 2)"), List.of(withoutCounty.getState(),
        withoutCounty.getPostalCode(), withoutCounty.getGeocodeStatus(), withoutCounty.getSpatialPoint()));
  }

  @Test
  public void addressesByStateAndWithoutExcludedStates() {
    AddressSelector selector = new AddressSelector();
    // The test resource holds 12 addresses, three of them under ca.
    assertEquals(12, selector.getAddressesSize());
    assertEquals(3, selector.getAddressByStateMap().get("ca").size());
    // Lookup ignores case: "wa" finds the rows stored as WA, and the error message quotes the name
    // in lower case.
    assertEquals("WA", selector.getRandomAddressForState("wa").getState());
    assertEquals("Requested an address for a state for which we have no data, state was: zz",
        assertThrows(IllegalStateException.class, () -> selector.getRandomAddressForState("ZZ")).getMessage());
    // A null state means any state, so 100 draws should span more than one.
    Set<String> anyState = IntStream.range(0, 100).mapToObj(i -> selector.getRandomAddressForState(null).getState())
        .collect(Collectors.toSet());
    assertTrue(anyState.toString(), anyState.size() > 1);

    for (int i = 0; i < 10; i++) {
      // Exclusions also ignore case, which leaves only TX; excluding all five states yields null.
      assertEquals("TX", selector.getRandomAddressExcludedStates(List.of("il", "CA", "NY", "WA")).getState());
    }
    assertNull(selector.getRandomAddressExcludedStates(List.of("IL", "CA", "NY", "WA", "TX")));
  }

  @Test
  public void wordsAreJoinedBySeparator() {
    // Three words give two separators, each word made of lower-case letters, and zero words give
    // the empty string.
    String words = new WordSelector(0, 1).randomWords(3, "-");
    assertTrue(words, words.matches("[a-z]+-[a-z]+-[a-z]+"));
    assertEquals("", new WordSelector(0, 1).randomWords(0, "-"));
  }
}
