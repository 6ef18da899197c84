/*
 * Fills the inherited cdf and value lists from a resource file on the first lookup. It adds each
 * positive weight to a running sum and then divides every entry by the final sum, so the last
 * entry becomes 1.0. The file name is fixed at construction: the environment variable if it is
 * set, otherwise the default chosen by the multibyte flag.
 */
package gw.gtapi.util.selectors;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ListIterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used to load a text file and read out lines according to a specified
 * probability.  The assumption is that the file contains lines of the form "<prob>,<value>",
 * where <prob> is a probability and <value> is what appears in the file.
 */
public class ProbabilisticResourceFileSelector extends AbstractProbabilisticSelector {

  private final static Logger LOGGER = LoggerFactory.getLogger(ProbabilisticResourceFileSelector.class);

  private String _filename;

  /**
   * No environment variable is consulted, and the same file is used in both modes.
   */
  public ProbabilisticResourceFileSelector(String filename) {
    this(null, filename, filename);
  }

  public ProbabilisticResourceFileSelector(String environmentVariableName, String singleByteFilename,
                                           String multiByteFilename) {
    super();
    // The multibyte flag is read only here, so changing MultibyteConfig later does not affect this
    // instance.
    String environmentFilename = environmentVariableName == null ? null : System.getenv(environmentVariableName);
    if (environmentFilename != null) {
      _filename = environmentFilename;
    } else {
      _filename = MultibyteConfig.isMultibyte() ? multiByteFilename : singleByteFilename;
    }
  }

  @Override
  protected void initialize() {
    initializeListsFromFile(true);
  }

  private void initializeListsFromFile(boolean normalize) {
    // Replaces both lists, so every call rebuilds them from scratch.
    super.initialize(13);  // initial capacity of _cdfList and _valueList
    InputStream is = null;
    Reader isr = null;
    BufferedReader reader = null;
    try {
      final Class clazz = this.getClass();
      LOGGER.debug("ProbabilisticResourceFileSelector loading: " + _filename + " for class: " + clazz.toString());
      is = ResourceFileSelector.getResourceFileStream(clazz, _filename);
      isr = new InputStreamReader(is);
      reader = new BufferedReader(isr);
      String line;
      double cdf = 0.0;
      while ((line = reader.readLine()) != null) {
        String[] csv = CSVUtil.parseLine(line);
        // A blank line parses to [""] and throws NumberFormatException, a line with one column
        // throws ArrayIndexOutOfBoundsException, and columns after the second are ignored.
        Double probability = Double.valueOf(csv[0]);
        String value = csv[1];
        // Skipping zero, negative and NaN weights keeps the cdf strictly increasing, which the
        // binary search relies on.
        if (probability > 0.0) {
          cdf += probability;
          _cdfList.add(cdf);
          _valueList.add(value);
        } else {
          LOGGER.warn("Resource file " + _filename + " has an entry with a non-positive probability: "
                  + value + "/" + probability + "; it will be ignored");
        }
      }
      // Weights 2, 3 and 5 give running sums 2, 5 and 10, which become 0.2, 0.5 and 1.0. If every
      // line was skipped, the list is empty and nothing is divided.
      if (normalize) {
        // Normalize cdf
        ListIterator<Double> listIterator = _cdfList.listIterator();
        while (listIterator.hasNext()) {
          Double item = listIterator.next();
          listIterator.set(item / cdf);
        }
      }

    } catch (IOException ioe) {
      throw new RuntimeException(ioe);
    } catch (RuntimeException e) {
      LOGGER.error(e.getMessage());
      // Runtime failures such as parse errors are logged and then rethrown as a plain
      // RuntimeException carrying only the message.
      throw new RuntimeException(e.getMessage());
    } finally {
      // The reader chain is closed in this finally block, and any IOException from closing is
      // ignored.
      try {
        if (reader != null) {
          reader.close();
        }
        if (isr != null) {
          isr.close();
        }
        if (is != null) {
          is.close();
        }
      } catch (IOException ignore) {
      }
    }
  }
}
