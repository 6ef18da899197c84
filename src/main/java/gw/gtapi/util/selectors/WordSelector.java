/*
 * Draws random lines from a word list file and can join several into one string.
 */
package gw.gtapi.util.selectors;

import java.util.List;

public class WordSelector extends ResourceFileSelector<String> implements TypedValueSelector<String> {
  public static WordSelector INSTANCE;
  private static final String WORDS_FILE = "/selectors/words.txt";

  public WordSelector(int loadHostNumber, int numLoadHosts) {
    // Each construction overwrites INSTANCE with the newest selector.
    INSTANCE = this;
  }

  protected @Override
  List<String> loadData() {
    String filename;
    // If set, this variable replaces the default path.
    String environmentFilename = System.getenv("GT_SELECTOR_PCWORDS_FILE");
    if (environmentFilename != null) {
      filename = environmentFilename;
    } else {
      filename = WORDS_FILE;
    }

    return loadList(filename);
  }

  public String randomWords(int wordCount, String wordSeparatorString) {
    // The separator goes only between words: three words with "-" give "a-b-c", and a count of
    // zero or less gives "".
    StringBuilder result = new StringBuilder("");
    for (int i = 0; i < wordCount; i++) {
      result.append(getTypedValue());
      if (i < wordCount - 1) {
        result.append(wordSeparatorString);
      }
    }
    return result.toString();
  }
}
