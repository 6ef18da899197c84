package com.gw.gtload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.intuit.karate.core.MockServer;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class FeatureLibraryTest {

  @Test
  public void runsTheLibraryFeatureWithMergedArgs() {
    MockServer server = MockServer.feature("classpath:karate/echo-mock.feature").http(0).build();
    try {
      Map<String, Object> args = new HashMap<>();
      args.put("baseUrl", "http://localhost:" + server.getPort());
      args.put("who", "caller-who");
      args.put("greeting", "caller-greeting");

      // the feature entry wins over the defaults, and the defaults over the caller's args
      Map<String, Object> response = (Map<String, Object>) FeatureLibrary.runApiFeature("echo_api", "echo", args);
      assertEquals(Map.of("who", "entry-who", "greeting", "default-greeting"), response.get("body"));

      Map<String, Object> variables = FeatureLibrary.runApiScenario("echo_api", "echo", "@echo", args);
      assertEquals(response.get("body"), ((Map<String, Object>) variables.get("echoed")).get("body"));
      assertEquals("caller-who", args.get("who"));
    } finally {
      server.stop();
    }
  }

  @Test
  public void unknownApiOrFeatureThrows() {
    assertEquals("api 'nope' not found in yaml configuration file",
        assertThrows(RuntimeException.class, () -> FeatureLibrary.runApiFeature("nope", "echo", new HashMap<>())).getMessage());
    assertEquals("karate feature 'nope' for api 'echo_api' not found in yaml configuration file",
        assertThrows(RuntimeException.class, () -> FeatureLibrary.runApiFeature("echo_api", "nope", new HashMap<>())).getMessage());
  }
}
