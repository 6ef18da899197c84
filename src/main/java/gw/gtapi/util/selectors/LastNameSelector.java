/*
 * Weighted last-name picker whose file comes from GT_SELECTOR_LASTNAME_FILE or the mode's default.
 */
package gw.gtapi.util.selectors;

public class LastNameSelector extends ProbabilisticResourceFileSelector {
  public LastNameSelector() {
    super("GT_SELECTOR_LASTNAME_FILE",
      "/selectors/lastnames.txt",
      "/selectors/lastnames_multibyte.txt");
  }
}
