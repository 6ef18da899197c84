package gw.gtapi.util.report;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.junit.Assert;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Tests run in name order (A, B, C, D, E, F), not in source order. D reads the result file that C
 * rewrites, so renaming a test can make D run before its input exists.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ISLogCorrelationReportUtilTest {

    /**
     * Verify test case count is parsed correctly
     */
    @Test
    public void testEVerifyTestCaseCount() {
        // The count is read from static state that the constructor sets, so each test builds a new
        // instance before it queries.
        new ISLogCorrelationReportUtil(getUserDir() + "/src/test/java/gw/gtapi/util/verify/report/", "CucumberReportForTestCount.xml", "", "");
        Assert.assertEquals("TestCase count should be 4.", 4, (int) ISLogCorrelationReportUtil.getTestCaseCount());
    }

    /**
     * Verify the insertion point is correct for each test case
     */
    @Test
    public void testBVerifyTestCaseLineNumber() {
        final Integer TESTCASE_COUNT = 4;
        new ISLogCorrelationReportUtil(getUserDir() + "/src/test/java/gw/gtapi/util/verify/report/", "CucumberReportForTestCount.xml", "", "");
        String[] testCases = ISLogCorrelationReportUtil.collectTestCaseNames(TESTCASE_COUNT);
        Integer[] insertLineNumbers = {10, 15, 20, 25};

        for(int i = 0; i < TESTCASE_COUNT; i++) {
            // Adds one line for each earlier test case, matching the shift caused by inserting
            // content before each of them. For example, raw values 10, 14, 18, 22 become 10, 15,
            // 20, 25.
            int lineNumber = Integer.valueOf(StringUtils.substringAfter(testCases[i], "$")) + (i * 1);
            Assert.assertEquals("Insert line number should be: " +insertLineNumbers[i], (int) insertLineNumbers[i], lineNumber);
        }
    }

    /**
     * Verify properties tag gets inserted into the file.
     */
    @Test
    public void testCVerifyPropertiesTagFormat() throws IOException {
        String resultLoc = "/src/test/java/gw/gtapi/util/verify/report/";
        String resultFile = "CucumberReportPropertiesTagResult.xml";
        String karateLogFile = "karateReportForPropertiesTag.log";

        new ISLogCorrelationReportUtil(getUserDir() + resultLoc,
                resultFile, getUserDir() + resultLoc, karateLogFile);
        // Rewrites resultFile in place, then compares the whole file line by line against the
        // expected copy.
        ISLogCorrelationReportUtil.insertCorrelationInfoIntoResult();
        Assert.assertEquals("Properties tag and other content from XML file should match: ",
                readFile(new File(getUserDir() + resultLoc + "CucumberReportPropertiesTagExpected.xml")),
                readFile(new File(getUserDir() + resultLoc + resultFile)));
    }

    /**
     * Verify the log is captured from the karate log file and inserted into the corresponding
     * test scenario.
     */
    @Test
    public void testDVerifyLogCorrelationInfoFromCucumberReport() {
        String resultLoc = "/src/test/java/gw/gtapi/util/verify/report/";
        String resultFile = "CucumberReportPropertiesTagResult.xml";

        // This test builds no instance and relies on the file that testC left behind. Line 19 is
        // the TestCase2 entry after insertion.
        Assert.assertEquals("There should be 4 api calls for TestCase2.", 4,
                StringUtils.countMatches(readLineFromFile(resultLoc, resultFile, 19), "callSequence"));
    }

    /**
     * Verify server health check is ignored while collecting api calls for each test scenario
     */
    @Test
    public void testAVerifyServerHealthCheckIsSkippedInE2EAPICallsList() {
        String rLoc = "/src/test/java/gw/gtapi/util/verify/report/";
        String rFile = "CucumberReportPropertiesTagSkip.xml";
        String logFile = "karateReportForPropertiesTagSkip.log";

        new ISLogCorrelationReportUtil(getUserDir() + rLoc,
                rFile, getUserDir() + rLoc, logFile);
        ISLogCorrelationReportUtil.insertCorrelationInfoIntoResult();

        // After insertion, line 11 holds TestCase1 and line 19 holds TestCase2.
        Assert.assertEquals("Log correlation should skip health checks and there should be 1 API call made for TestCase1.", 1,
                StringUtils.countMatches(readLineFromFile(rLoc, rFile, 11), "callSequence"));
        Assert.assertEquals("Log correlation should skip health checks and there should be 4 API call made for TestCase2", 4,
                StringUtils.countMatches(new ISLogCorrelationReportUtilTest().readLineFromFile(rLoc, rFile, 19), "callSequence"));
    }

    /**
     * Run as the command line does: a request right after its scenario line, a URL with "&" and
     * quotes, and a request without an X-Correlation-Id header.
     */
    @Test
    public void testFVerifyMainKeepsEveryCallAndWritesWellFormedXml() throws Exception {
        File dir = Files.createTempDirectory("report").toFile();
        new File(dir, "r").mkdir();
        new File(dir, "l").mkdir();
        Files.writeString(new File(dir, "r/Cucumber.xml").toPath(), """
                <?xml version="1.0" encoding="UTF-8"?>
                <testsuite tests="2">
                  <testcase classname="features.Search"
                    name="Search">
                  </testcase>
                  <testcase classname="features.Orders"
                    name="Orders">
                  </testcase>
                </testsuite>
                """);
        Files.writeString(new File(dir, "l/karate.log").toPath(), """
                12:00:00.000 [main] INFO  e2e - Feature : classpath:features/search.feature
                12:00:00.001 [main] INFO  e2e - Scenario Name : Search
                request:
                1 > GET http://localhost:8080/search?q=a&sort="name"
                1 > X-Correlation-Id: s-1

                response time in milliseconds: 5
                1 < 200

                request:
                1 > GET http://localhost:8080/health
                1 > Host: localhost:8080

                response time in milliseconds: 3
                1 < 204

                12:00:00.002 [main] INFO  e2e - Feature : classpath:features/orders.feature
                12:00:00.003 [main] INFO  e2e - Scenario Name : Orders
                request:
                1 > POST http://localhost:8080/orders
                1 > X-Correlation-Id: o-1

                response time in milliseconds: 7
                1 < 201
                """);

        ISLogCorrelationReportUtil.main(new String[] {dir.getPath(), "/r/", "/l/"});

        NodeList properties = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(dir, "r/Cucumber.xml")).getElementsByTagName("property");
        String search = ((Element) properties.item(0)).getAttribute("value");
        String orders = ((Element) properties.item(1)).getAttribute("value");
        Assert.assertEquals(search, 2, StringUtils.countMatches(search, "callSequence"));
        Assert.assertTrue(search, search.contains("GET http://localhost:8080/search?q=a&sort=\"name\","));
        Assert.assertTrue(search, search.contains("GET http://localhost:8080/health,\n\t\tx-correlation-id:\t, \n \t \t statusCode: \t 204"));
        Assert.assertEquals(orders, 1, StringUtils.countMatches(orders, "callSequence"));
        Assert.assertTrue(orders, orders.contains("x-correlation-id:\to-1") && orders.contains("201"));
    }

    /**
     * Retrieve a particular line by line number.
     *
     * @param dir directory of the file.
     * @param file name of the file.
     * @param lineNumber line of interest.
     * @return String on successful retrieval, empty string on failure.
     */
    private String readLineFromFile(String dir, String file, Integer lineNumber) {
        try (Stream<String> lines = Files.lines(Paths.get(getUserDir() + dir + file))){
            // Line numbers are 1-based. If the file is shorter, get() throws
            // NoSuchElementException instead of returning "".
            return lines.skip(lineNumber - 1).findFirst().get();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Convert the file to a list of strings. Returns empty list on failure
     *
     * @param file the file.
     * @return list of strings on success, empty list on failure
     */
    private List<String> readFile(File file) {
        try {
            // A missing file yields an empty list, so the assertion fails on content instead of on
            // an exception.
            return FileUtils.readLines(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return Collections.emptyList();
        }
    }

    /**
     * Retrieve the user directory
     *
     * @return String of user directory
     */
    private String getUserDir() {
        // Resolves against the working directory, so these relative paths assume the tests run
        // from the project root.
        return FileSystems.getDefault().getPath("").toAbsolutePath().toString();
    }
}
