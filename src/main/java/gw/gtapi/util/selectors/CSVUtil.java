package gw.gtapi.util.selectors;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.function.Supplier;

/**
 * Utility class for reading and parsing CSV files.
 * 
 */
public class CSVUtil {
  
  /**
   * Parse one line of a multicolumn CSV file. Note that this means that
   * values in the CSV file cannot contain commas or quotes, or needs to be surrounded by quotes.<br>
   * <br>
   * Empty fields are returned as empty strings, and no trimming of fields is done.
   * 
   * @param line     The line to split
   * @return         Value string array from Excel CSV File
   */
  public static String[] parseLine(String line) {
    return parseLine(line, false);
  }
  
  /**
   * Parse one line of a multicolumn CSV file. Note that this means that
   * values in the CSV file cannot contain commas or quotes, or needs to be surrounded by quotes.<br>
   * <br>
   * Empty fields are returned as empty strings.  If trimValues is true, leading and trailing white space
   * will be removed from unquoted fields.
   * 
   * @param line       The line to split
   * @param trimValues whether unquoted fields are trimmed
   *
   * @return         Value string array from Excel CSV File
   */
  public static String[] parseLine(String line, boolean trimValues) {
    return CSVUtil.parseLines(line, trimValues, () -> null);
  }

  /**
   * Parse a CSV record whose quoted values may span several lines.
   *
   * @param line       The first line of the record
   * @param trimValues whether unquoted fields are trimmed
   * @param nextString supplies the following line when a quoted value is not yet closed; null if there is none
   * @return         Value String[] from Excel CSV File
   */
  public static String[] parseLines(String line, boolean trimValues, Supplier<String> nextString) {

    List<String> valueList = new ArrayList<String>();

    // split the line on " , but keep track of current token
    StringTokenizer st = new StringTokenizer(line, "\",", true);

    // true means the current field has no content yet, so a comma in this state emits "".
    boolean isNull = true;
    boolean maybeExcelConstantString = false;      // Excel likes to store some text fields as ="foo" so that numbers cells containing text are properly displayed.

    // Keep track of our state depending on current token.
    // After encountering a " all tokens, including commas, are collected together
    // until the next closing ".
    // Two "" is really a single " and will be captured as multiple tokens.

    tokenization_loop: while (st.hasMoreTokens()) {
      String token = st.nextToken();
      switch (token) {
        // Matches only when the text between delimiters is exactly "=", as in ="foo". A following
        // quoted value drops it, while a following comma or line end keeps "=" as the value.
        case "=":
          // This is either the beginning of an excel constant string or the text might have an "=" embedded in it
          isNull = false;
          maybeExcelConstantString = true;
          continue;

        case ",":

          // The field was already added by the text or quote branch, so the comma only resets the
          // state.
          if (!isNull) {
            if (maybeExcelConstantString) {
              valueList.add("=");
            }
            isNull = true;
          } else {
            // adding an empty string for the case of not-in-quotes and emptystring between multiple delimiters
            valueList.add("");
          }
          maybeExcelConstantString = false;
          continue;
        case "\"":

          // ok we just got a ", so collect all of the text up to the closing quote

          StringBuilder inQuotes = new StringBuilder();
          boolean firstToken = true;

          while (true) {
            while (!st.hasMoreTokens()) {
              // An open quote pulls in the next line, joined with "\n", and a blank line adds just
              // the "\n". parseLine's supplier returns null, so an unclosed quote there throws.
              String str = nextString.get();
              if (str == null) {
                throw new NoSuchElementException("Unterminated string " + inQuotes.toString());
              }
              inQuotes.append("\n");
              st = new StringTokenizer(str, "\",", true);
            }
            token = st.nextToken();

            // A leading apostrophe inside quotes is dropped, but only at the start: "'00123" gives
            // 00123.
            if(firstToken && token.startsWith("'")) {
              token = token.substring(1);
            }
            firstToken = false;

            if (token.equals("\"")) {
              isNull = false;
              maybeExcelConstantString = false;

              // isNull is now false, so no trailing empty field is added after this value.
              if (!st.hasMoreTokens()) {  // A line ending in quotes
                valueList.add(inQuotes.toString());
                continue tokenization_loop;

              }
              token = st.nextToken();
              if (token.equals("\"")) {
                // we have encountered "" which is a single quote so we add a single quote to our string and keep going
                inQuotes.append('"');
              } else if (token.equals(",")) {
                // we have encountered ", and we are done
                valueList.add(inQuotes.toString());
                maybeExcelConstantString = false;
                isNull = true;
                continue tokenization_loop;
              } else {

                // Text after a closing quote other than a comma or another quote throws, for
                // example "a"b.
                throw new NoSuchElementException("Expected \",\", found \"" + token + "\"");
              }
            } else {
              // the token is not a " so for now, just add it
              inQuotes.append(token);
            }
          }

        // The quote branch never falls through here; its loop exits only by continue or throw.
        default:
          isNull = false;
          maybeExcelConstantString = false;

          // handle the case where there is text outside of quotes
          valueList.add(trimValues ? token.trim() : token);
      }
    }

    // A trailing comma or an empty line yields a final "": "a," gives [a, ""], and "" gives [""].
    if (isNull) {
      valueList.add("");
    } else if (maybeExcelConstantString) {  // a separate case in case the file has a single embedded "="
      valueList.add("=");
    }

    return valueList.toArray(new String[0]);

  }

}
