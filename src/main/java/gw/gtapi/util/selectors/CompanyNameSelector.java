/*
 * Picks weighted company names from the environment-variable file or the single- or multibyte
 * default and cuts each to 60 characters.
 */
package gw.gtapi.util.selectors;

public class CompanyNameSelector extends ProbabilisticResourceFileSelector {
  public CompanyNameSelector() {
    super("GT_SELECTOR_COMPANYNAME_FILE",
      "/selectors/companynames.txt",
      "/selectors/companynames_multibyte.txt");
  }

  @Override
  public String getValue() {
    String retVal = super.getValue();
    int maxSize = 60;
    // A 75-character name returns its first 60 characters, and shorter names pass unchanged.
    if (retVal.length() > maxSize) {
      retVal = retVal.substring(0, maxSize);
    }
    return retVal;
  }
}
