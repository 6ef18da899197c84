/*
 * Adds per-test API call details from a Karate log to a JUnit-style Cucumber XML result file as a
 * property element. insertCorrelationInfoIntoResult drives the work. getTestCaseCount reads the
 * tests="n" count, which sizes the arrays. collectTestCaseNames records each test name with the
 * line where its property goes, and extractCorrelationInfo scans the log to build one bracketed
 * text block per test in the same order. The blocks are inserted into the result's lines and the
 * file is written back. The static methods share static location fields, and a constructor must
 * set them before those methods run.
 */
package gw.gtapi.util.report;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ISLogCorrelationReportUtil {
  // Define static loggers for this class
  private static Logger logger = LogManager.getLogger(ISLogCorrelationReportUtil.class);

  // List of Regex Patterns used in this class
  private static final Pattern CORRELATION_ID_PATTERN = Pattern.compile(Pattern.quote("1 > X-Correlation-Id: "));
  /**
   * Matches "request:" anywhere in a line; extractCorrelationInfo then uses startsWith to tell
   * request lines from response lines.
   */
  private static final Pattern ENDPOINT_PATTERN = Pattern.compile("request:");
  /**
   * In the log, the line after this one holds the status, which extractCorrelationInfo reads.
   */
  private static final Pattern STATUS_CODE_PATTERN = Pattern.compile(Pattern.quote("response time in milliseconds:"));
  private static final Pattern TESTCASE_NAME_PATTERN = Pattern.compile(Pattern.quote("<testcase classname="));
  /**
   * The count is the text between tests=" and the next quote, so tests="12" gives 12.
   */
  private static final String TESTCASE_COUNT_TEXT = "tests=\"";
  private static final Pattern TESTCASE_COUNT_PATTERN = Pattern.compile(Pattern.quote(TESTCASE_COUNT_TEXT));

  // Variables used for holding default values for this utility class
  private static String USER_DIR = getCurrentUserDir();
  /**
   * These are static although the constructors assign them through this, so the most recently
   * built instance sets the paths used by every static method.
   */
  private static String JUNIT_RESULT_LOCATION = null;
  private static String JUNIT_RESULT_FILENAME = null;
  private static String KARATE_LOGS_LOCATION = null;
  private static String KARATE_LOGS_FILENAME = null;

  // Variables used in this class
  private static final String SCENARIO_NAME_PATTERN = " Scenario Name : ";
  private static final String FEATURE_NAME_PATTERN = " Feature : ";
  /**
   * Each insertion adds one line, so the insertion point for test i moves down by i times this
   * value.
   */
  private static final Integer CORRELATION_INFO_SIZE_PER_TEST = 1;
  /**
   * XML character references, so tabs and newlines survive inside an attribute value.
   */
  private static final String XML_TAB = "&#009;";
  private static final String XML_NEWLINE = "&#10;";
  /**
   * Joined directly after USER_DIR and before the file name, so it needs a leading and a trailing
   * slash.
   */
  private static String CUCUMBER_REPORT_LOCATION = "/target/cucumber-reports/";
  private static String KARATE_LOG_LOCATION = "/target/";

  /**
   * With arguments, these are the user directory, the report subpath and the log subpath, in that
   * order.
   */
  public static void main(String[] args) {
    ISLogCorrelationReportUtil util = null;

    // Use the input args when given, otherwise the default locations
    if (args.length > 0)
          util = new ISLogCorrelationReportUtil(args);
    else
        util = new ISLogCorrelationReportUtil(USER_DIR + CUCUMBER_REPORT_LOCATION, "Cucumber.xml", USER_DIR + KARATE_LOG_LOCATION, "karate.log");

      // This static call reads the location fields that the constructor above just set.
      insertCorrelationInfoIntoResult();
  }

  /**
   * Each location is joined directly to its file name, so it must end with a separator.
   */
  public ISLogCorrelationReportUtil(String junitResultLoc, String resultFileName, String logsLoc, String logsFileName){
    this.JUNIT_RESULT_LOCATION = junitResultLoc;
    this.JUNIT_RESULT_FILENAME = resultFileName;
    this.KARATE_LOGS_LOCATION = logsLoc;
    this.KARATE_LOGS_FILENAME = logsFileName;
  }

  /**
   * This construct is special, to handle cases where parameters are input as arguments
   * @param params
   */
  public ISLogCorrelationReportUtil(String[] params){
    // Arguments are positional: index 0 replaces USER_DIR, 1 the report subpath and 2 the log
    // subpath, and any further ones are ignored.
    int counter = 0;
    // Use the input params to override the default values
    if (params.length > 0) {
      while(counter < params.length) {
        switch (counter) {
          case 0: USER_DIR = params[counter];
            break;
          case 1: CUCUMBER_REPORT_LOCATION = params[counter];
            break;
          case 2: KARATE_LOG_LOCATION = params[counter];
            break;
        }
        counter++;
      }
    } else {
      // Default values to get Correlation information
      logger.debug("In ISLogCorrelationReportUtil not able to find any input args; using all default values");
    }
    // The file names stay Cucumber.xml and karate.log whatever the arguments are.
    this.JUNIT_RESULT_LOCATION = USER_DIR + CUCUMBER_REPORT_LOCATION;
    this.JUNIT_RESULT_FILENAME = "Cucumber.xml";
    this.KARATE_LOGS_LOCATION = USER_DIR + KARATE_LOG_LOCATION;
    this.KARATE_LOGS_FILENAME = "karate.log";
  }

  static String getCurrentUserDir() {
    String dir, userDir = "";
    try {
      dir = new File(System.getProperty("user.dir")).getCanonicalPath();
      // Cuts the path just before the first "null", also dropping the preceding character. For
      // "/work/null/x", indexOf gives 6 and substring(0,5) gives "/work". If canonicalisation
      // fails, the result is "".
      userDir = (dir.contains("null")) ? dir.substring(0,dir.indexOf("null")-1) : dir;
    } catch (IOException exception) {
      logger.fatal("Unable to get Path for current user directory. "+exception);
    }

    return userDir;
  }


  /**
   * This method inserts the the processed log correlation information into the existing cucumber result file
   */
  static void insertCorrelationInfoIntoResult() {
    File file = null;
    Path path = null;
    try {
      file = new File(JUNIT_RESULT_LOCATION + JUNIT_RESULT_FILENAME);
      path = file.getCanonicalFile().toPath();
      // The whole result file is held in memory, and the insertions below shift later indexes.
      List<String> lines = Files.readAllLines(path.normalize());

      Integer testCaseCount = getTestCaseCount();
      String[] testCases = collectTestCaseNames(testCaseCount);
      String[] correlationInfo = extractCorrelationInfo(testCases, testCaseCount);
      Integer lineNumber = 0;

      for (int i = 0; i < testCases.length; i++) {
        // Each entry is "name$n", where n is one more than the 1-based number of the name line.
        // Inserting at index n places the property two lines below the name line. For example,
        // with stored values 11 and 25, the first property goes in at index 11 and the second at
        // 26 to allow for the first.
        lineNumber = Integer.valueOf(StringUtils.substringAfter(testCases[i], "$")) + (i * CORRELATION_INFO_SIZE_PER_TEST);
        lines.add(lineNumber,
            "<properties><property name=\"dd_tags[SUTLogCorrelationInfo]\" value=\"" + correlationInfo[i] + "\"></property></properties>");
      }

      // Overwrites the result file, and only after every step above has finished.
      Files.write(file.toPath(), lines);
    } catch (IOException e) {
      // Only IOException is caught here; the UncheckedIOException from extractCorrelationInfo
      // propagates, and in both cases the file is left unwritten.
      logger.fatal("Unable to open or read file. " + JUNIT_RESULT_LOCATION + JUNIT_RESULT_FILENAME, e);
      logger.debug("DataDog correlation task relies on Test Result ie. Cucumber.xml file location and Karate logs ie. karate.log. Please make sure to provide correct locations for this utility to work.");
    }
  }

  /**
   * This method extracts relevant API details (ie. end point, x-correlation-id, status code)
   * @param testCases
   * @param testCaseCount
   * @return
   */
  static String[] extractCorrelationInfo(String[] testCases, Integer testCaseCount) {
    // One slot per test, filled in order; a test the log never reaches keeps a null slot.
    String[] result = new String[testCaseCount];
    LineNumberReader reader = null;

    try {
      reader = new LineNumberReader(new FileReader(new File(KARATE_LOGS_LOCATION + KARATE_LOGS_FILENAME).getCanonicalFile()));

      // Builds the current test's block, with callSequence numbering its requests from 1.
      String correlationInfo = "[";
      String line = null;
      Integer callSequence = 1;
      Integer testCaseCounter = 0;
      // matched serves as the stop flag of every inner loop and is reset after each one.
      Boolean matched = false;
      Boolean skipThisTest = false;
      Boolean processE2ETest = false;
      Pattern testCaseFeaturePattern = Pattern.compile(FEATURE_NAME_PATTERN);
      Pattern testCaseScenarioPattern = Pattern.compile(SCENARIO_NAME_PATTERN);
      while ((line = reader.readLine()) != null) {
        Matcher testCaseFeatureMatcher = testCaseFeaturePattern.matcher(line);
        Matcher testDetailsMatcher = ENDPOINT_PATTERN.matcher(line);
        Matcher statusCodeMatcher = STATUS_CODE_PATTERN.matcher(line);

        // Once a line starting with "response" marks the test for skipping, log lines are dropped
        // up to the next feature line. matched stays true so the block below handles that line as
        // a new feature.
        if (skipThisTest) {
          while (!matched && (line = reader.readLine()) != null) {
            Matcher featureMatcher = testCaseFeaturePattern.matcher(line);
            if (featureMatcher.find())
              matched = true;
          }
          skipThisTest = false;
        }

        // Choose one E2E Test and process as needed for DataDog log correlation reporting
        if (testCaseFeatureMatcher.find() || matched) {
          processE2ETest = true;
          matched = false;
          while (!matched && ((line = reader.readLine()) != null)) {
            Matcher testCaseScenarioMatcher = testCaseScenarioPattern.matcher(line);
            if (testCaseScenarioMatcher.find()) {
              // Save correlationInfo for a test and move onto the next test
              if ((testCaseCounter + 1) < testCaseCount) {
                if (StringUtils.substringBefore(testCases[testCaseCounter+1],"$").equals(StringUtils.substringAfter(line, ": "))) {
                  result[testCaseCounter] = correlationInfo + "]";
                  testCaseCounter++;
                  correlationInfo = "[";
                  callSequence = 1;
                }

              }
              // Scenario was matched, no need to check further
              matched = true;
            }
          }
          matched = false;
        } else if ((testDetailsMatcher.find() || statusCodeMatcher.find()) && processE2ETest) {
          // A matching line that starts with "response" was not consumed by a request entry below,
          // so the rest of this test's log is skipped.
          if (line.startsWith("response")) {
            skipThisTest = true;
            continue;
          }

          // One entry per request: its sequence number, the endpoint from the next line, the
          // correlation id from the headers and the status from the line after the response-time
          // line.
          if (line.startsWith("request")) {
            correlationInfo += XML_TAB + "{apiRequestInfo: { " + XML_NEWLINE + XML_TAB + XML_TAB + "callSequence:" + XML_TAB;
            correlationInfo += callSequence;
            correlationInfo += (XML_NEWLINE + "," + XML_TAB + XML_TAB + "endPointURL:" + XML_TAB);

            // The line after "request:" is expected to hold "1 > " followed by the method and URL.
            // The URL is escaped, since it goes into an XML attribute.
            if ((line = reader.readLine()) != null)
                correlationInfo += StringEscapeUtils.escapeXml(StringUtils.substringAfter(line, "1 > "));
            correlationInfo += ("," + XML_NEWLINE + XML_TAB + XML_TAB + "x-correlation-id:" + XML_TAB);
            // Reads the request's header lines up to its X-Correlation-Id header; a request
            // without one leaves the field empty.
            while (!matched && (line = reader.readLine()) != null && line.startsWith("1 > ")) {
              Matcher correlationIdMatcher = CORRELATION_ID_PATTERN.matcher(line);
              if (correlationIdMatcher.find()) {
                correlationInfo += StringUtils.substringAfter(line, ": ");
                matched = true;
              }
            }
            // Reset so the status search below starts fresh.
            matched = false;
            correlationInfo += ", " + XML_NEWLINE + " " + XML_TAB + " " + XML_TAB + " statusCode: " + XML_TAB + " ";
            // Reads forward to the response-time line and takes the text after "1 < " on the line
            // that follows. If no such line appears, this loop consumes the rest of the log.
            while (!matched && (line = reader.readLine()) != null) {
              Matcher statusMatcher = STATUS_CODE_PATTERN.matcher(line);
              if (statusMatcher.find()) {
                if ((line = reader.readLine()) != null)
                  correlationInfo += StringUtils.substringAfter(line, "1 < ");
                matched = true;
              }
            }
            correlationInfo += "}" + XML_NEWLINE + XML_TAB + "}" + XML_NEWLINE;
            // The next request in this test is numbered one higher.
            callSequence += 1;
            matched = false;

          }
        }
      }
      // After the log ends, the last block goes into whatever slot testCaseCounter has reached.
      result[testCaseCounter] = correlationInfo + "]";
    } catch (IOException e) {
      logger.fatal("Unable to open or read file. " + KARATE_LOGS_LOCATION + KARATE_LOGS_FILENAME, e);
      logger.debug("DataDog correlation task relies on Test Result ie. Cucumber.xml file location and Karate logs ie. karate.log. Please make sure to provide correct locations for this utility to work.");
      // Without the log there is nothing to insert, so the result file must stay as it is.
      throw new UncheckedIOException(e);
    } finally {
      // Closes the reader even when the catch above has rethrown.
      if (reader != null)
        try {
          reader.close();
        } catch (IOException e) {
          logger.fatal("Unable to open or read file. " + KARATE_LOGS_LOCATION + KARATE_LOGS_FILENAME, e);
          logger.debug("DataDog correlation task relies on Test Result ie. Cucumber.xml file location and Karate logs ie. karate.log. Please make sure to provide correct locations for this utility to work.");
        }
    }

    return result;
  }

  /**
   * This method collects test case details from test results file and returns list of test cases
   * @param testCaseCount
   * @return
   */
  static String[] collectTestCaseNames(Integer testCaseCount) {
    String[] testCases = new String[testCaseCount];
    LineNumberReader reader = null;
    try {
      reader = new LineNumberReader(new FileReader(new File(JUNIT_RESULT_LOCATION + JUNIT_RESULT_FILENAME).getCanonicalFile()));
      String line = null;
      int counter = 0;
      while ((line = reader.readLine()) != null) {
        Matcher classnameMatcher = TESTCASE_NAME_PATTERN.matcher(line);
        if (classnameMatcher.find()) {
          // getLineNumber now counts the name line itself, so it is that line's 1-based number.
          if ((line = reader.readLine()) != null) {
            testCases[counter] = StringUtils.substringBefore(StringUtils.substringAfter(line, "name=\""), "\"") + "$" + (reader.getLineNumber() + 1);
          }
          // Advances even when the file ends early, so a missing name leaves its slot null.
          counter++;
        }

      }
    } catch (IOException e) {
      // On a read error the partly filled array is still returned, with null in the unfilled
      // slots.
      logger.fatal("Unable to open or read file. " + JUNIT_RESULT_LOCATION + JUNIT_RESULT_FILENAME, e);
      logger.debug("DataDog correlation task relies on Test Result ie. Cucumber.xml file location and Karate logs ie. karate.log. Please make sure to provide correct locations for this utility to work.");
    } finally {
      if (reader != null)
        try {
          reader.close();
        } catch (IOException e) {
          logger.fatal("Unable to open or read file. " + JUNIT_RESULT_LOCATION + JUNIT_RESULT_FILENAME, e);
          logger.debug("DataDog correlation task relies on Test Result ie. Cucumber.xml file location and Karate logs ie. karate.log. Please make sure to provide correct locations for this utility to work.");
        }
    }

    return testCases;
  }

  /**
   * Get the number of test cases from the result file by reading tests="n"
   * @return
   */
  static Integer getTestCaseCount() {

    // Returns the count from the first line that contains tests=".
    BufferedReader reader = null;
    try {
      reader = new BufferedReader(new FileReader(new File(JUNIT_RESULT_LOCATION + JUNIT_RESULT_FILENAME).getCanonicalFile()));
      String line = null;
      while ((line = reader.readLine()) != null) {
        Matcher countMatcher = TESTCASE_COUNT_PATTERN.matcher(line);
        if (countMatcher.find()) {
          return Integer.valueOf(StringUtils.substringBefore(StringUtils.substringAfter(line, TESTCASE_COUNT_TEXT), "\""));
        }
      }

    } catch (IOException e) {
      logger.fatal("Unable to open or read file. " + JUNIT_RESULT_LOCATION + JUNIT_RESULT_FILENAME, e);
      logger.debug("DataDog correlation task relies on Test Result ie. Cucumber.xml file location and Karate logs ie. karate.log. Please make sure to provide correct locations for this utility to work.");
    } finally {
      if (reader != null)
        try {
          reader.close();
        } catch (IOException e) {
          logger.fatal("Unable to open or read file. " + JUNIT_RESULT_LOCATION + JUNIT_RESULT_FILENAME, e);
          logger.debug("DataDog correlation task relies on Test Result ie. Cucumber.xml file location and Karate logs ie. karate.log. Please make sure to provide correct locations for this utility to work.");
        }
    }

    // Also reached when no line contains tests=" or the file can't be read, which leaves the
    // arrays in the caller empty.
    return 0;
  }

}
