/*
 * Tests Runner, which runs a Karate feature or one tagged scenario with the given arguments and
 * returns the feature's variables, throwing with Karate's messages when the run fails. The whole
 * class shares one mock server built from echo-mock.feature: it is started before the first test
 * and stopped after the last. A JDK HttpServer checks connection reuse by recording the client
 * port of each request it receives. A Logback ListAppender captures what LoggingPerfHook logs.
 */
package com.gw.karate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.intuit.karate.core.MockServer;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;

public class RunnerTest {

  private static MockServer server;

  @BeforeClass
  public static void startMock() {
    server = MockServer.feature("classpath:karate/echo-mock.feature").http(0).build();
  }

  @AfterClass
  public static void stopMock() {
    server.stop();
  }

  /**
   * Supplies baseUrl, who and greeting, the arguments echo.feature needs. The echoed request is
   * read back below as method, headers and body.
   */
  private static Map<String, Object> echoArgs(String baseUrl) {
    Map<String, Object> args = new HashMap<>();
    args.put("baseUrl", baseUrl);
    args.put("who", "me");
    args.put("greeting", "hi");
    return args;
  }

  @Test
  public void executeFeatureReturnsTheFeatureVariables() {
    Map<String, Object> result = Runner.executeFeature("classpath:karate/echo.feature",
        echoArgs("http://localhost:" + server.getPort()));

    Map<String, Object> echoed = (Map<String, Object>) result.get("echoed");
    assertEquals("POST", echoed.get("method"));
    // Header values come back as lists, so the single x-test header appears as a one-element list.
    assertEquals(List.of("runner"), ((Map<String, Object>) echoed.get("headers")).get("x-test"));
    assertEquals(Map.of("who", "me", "greeting", "hi"), echoed.get("body"));
  }

  @Test
  public void executeScenarioRunsOnlyTheTaggedScenario() {
    // the other scenario of the feature fails, so running it would throw
    Map<String, Object> result = Runner.executeScenario("classpath:karate/tagged.feature", "@good", new HashMap<>());
    // Numbers from the feature come back as Java integers and arrays as lists, which is why
    // equality with Map.of holds.
    assertEquals(Map.of("value", 42, "list", List.of(1, 2)), result.get("answer"));
    // a Scenario Outline section is selected by its tag too
    assertEquals(6, Runner.executeScenario("classpath:karate/tagged.feature", "@outline", new HashMap<>()).get("doubled"));

    // An unknown tag is an error, not an empty result.
    RuntimeException unknownTag = assertThrows(RuntimeException.class,
        () -> Runner.executeScenario("classpath:karate/tagged.feature", "@missing", new HashMap<>()));
    assertTrue(unknownTag.getMessage(), unknownTag.getMessage().contains("does not contain scenario='@missing'"));
  }

  @Test
  public void aFailingFeatureThrowsKaratesMessages() {
    RuntimeException e = assertThrows(RuntimeException.class,
        () -> Runner.executeFeature("classpath:karate/tagged.feature", new HashMap<>()));
    // Running tagged.feature as a whole includes its failing scenario, so the run throws and the
    // message carries Karate's match failure text.
    assertTrue(e.getMessage(), e.getMessage().contains("match failed"));
  }

  @Test
  public void runsReuseTheSharedConnection() throws IOException {
    List<Integer> clientPorts = new ArrayList<>();
    HttpServer plainServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    plainServer.createContext("/echo", exchange -> {
      // The handler records the remote port of each request. Two requests show the same port only
      // when they share one TCP connection.
      clientPorts.add(exchange.getRemoteAddress().getPort());
      byte[] body = "{}".getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().add("Content-Type", "application/json");
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      // The length is sent up front and the exchange is closed, so the client can keep the
      // connection open for the next request.
      exchange.close();
    });
    plainServer.start();
    try {
      String baseUrl = "http://localhost:" + plainServer.getAddress().getPort();
      Runner.executeFeature("classpath:karate/echo.feature", echoArgs(baseUrl));
      Runner.executeFeature("classpath:karate/echo.feature", echoArgs(baseUrl));
    } finally {
      plainServer.stop(0);
    }
    assertEquals(2, clientPorts.size());
    // Equal client ports mean the second run used the connection that the first run returned to
    // the shared client's pool.
    assertEquals(clientPorts.get(0), clientPorts.get(1));
  }

  @Test
  public void loggingPerfHookLogsTheCallTagAndTiming() {
    ListAppender<ILoggingEvent> appender = new ListAppender<>();
    // The appender collects events only after it is started, and it is attached directly to the
    // LoggingPerfHook logger.
    appender.start();
    ((Logger) LoggerFactory.getLogger(LoggingPerfHook.class)).addAppender(appender);

    String baseUrl = "http://localhost:" + server.getPort();
    Runner.executeScenario("classpath:karate/echo.feature", "@echo", echoArgs(baseUrl), new LoggingPerfHook());

    List<String> reports = new ArrayList<>();
    appender.list.forEach(event -> reports.add(event.getFormattedMessage()));
    // The scenario makes one request, so exactly one report line is expected.
    assertEquals(1, reports.size());
    // group (the call tag), name (the URL), time (the mock waits 20 ms), status
    String[] parts = reports.get(0).split(" ");
    assertEquals(List.of("LoggingPerfHook.reportPerfEvent:", "@echo", baseUrl + "/echo"), List.of(parts).subList(0, 3));
    // The time field ends in ms, and it must be at least the 20 ms the mock waits, which proves
    // the timing includes the server's delay.
    assertTrue(reports.get(0), Integer.parseInt(parts[3].replace("ms", "")) >= 20);
    assertEquals("status=200", parts[4]);
    // No field of the report may be missing and print as null.
    assertFalse(reports.get(0).contains("null"));
  }
}
