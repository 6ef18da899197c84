/*
 * Weighted first-name picker whose file comes from GT_SELECTOR_FIRSTNAME_FILE or the mode's
 * default.
 */
package gw.gtapi.util.selectors;

public class FirstNameSelector extends ProbabilisticResourceFileSelector {
  public FirstNameSelector() {
    super("GT_SELECTOR_FIRSTNAME_FILE",
      "/selectors/firstnames.txt",
      "/selectors/firstnames_multibyte.txt");
  }
}
