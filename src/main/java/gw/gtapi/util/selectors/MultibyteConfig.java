package gw.gtapi.util.selectors;

import javax.annotation.concurrent.NotThreadSafe;

/**
 * Holds the multibyte mode flag, initially read from the "multibyte" system property.
 */
@NotThreadSafe
public class MultibyteConfig {

  /**
   * true only for "true" in any case; a missing property gives false.
   */
  private static boolean IS_MULTIBYTE = Boolean.valueOf(System.getProperty("multibyte"));

  private MultibyteConfig() {
  }

  public static boolean isMultibyte() {
    return IS_MULTIBYTE;
  }

  /**
   * Forcibly set multibyte mode to either <code>true</code> or <code>false</code>.
   */
  public static void setMultibyte(boolean isMultibyte) {
    // Affects only files chosen afterwards; data already loaded keeps the earlier mode.
    IS_MULTIBYTE = isMultibyte;
  }


}
