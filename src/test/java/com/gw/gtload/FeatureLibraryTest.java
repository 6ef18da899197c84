/*
 * Tests FeatureLibrary, which finds a Karate feature by API name and feature name in YAML library
 * files and runs either the whole feature or one tagged scenario of it. The run test starts a mock
 * server from echo-mock.feature on a free port through http(0) and passes its URL as baseUrl. It
 * stops the server in finally, so a failed assertion does not leave the port open. The jar test
 * shows that library files are found through the thread's context class loader.
 */
package com.gw.gtload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.intuit.karate.core.MockServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FeatureLibraryTest {

  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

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
      // The expected body shows the order of precedence: who comes from the feature entry and
      // greeting from the defaults, and neither value passed by the caller survives.
      assertEquals(Map.of("who", "entry-who", "greeting", "default-greeting"), response.get("body"));

      Map<String, Object> variables = FeatureLibrary.runApiScenario("echo_api", "echo", "@echo", args);
      assertEquals(response.get("body"), ((Map<String, Object>) variables.get("echoed")).get("body"));
      // After both runs the caller's map still holds its own who, so merging the arguments does
      // not write into args.
      assertEquals("caller-who", args.get("who"));
    } finally {
      server.stop();
    }
  }

  @Test
  public void unknownApiOrFeatureThrows() {
    // An unknown API and an unknown feature fail with different messages, and both are checked
    // word for word.
    assertEquals("api 'nope' not found in yaml configuration file",
        assertThrows(RuntimeException.class, () -> FeatureLibrary.runApiFeature("nope", "echo", new HashMap<>())).getMessage());
    assertEquals("karate feature 'nope' for api 'echo_api' not found in yaml configuration file",
        assertThrows(RuntimeException.class, () -> FeatureLibrary.runApiFeature("echo_api", "nope", new HashMap<>())).getMessage());
  }

  @Test
  public void aLibraryFileInAJarLoads() throws IOException {
    File jar = temp.newFile("library.jar");
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
      out.putNextEntry(new JarEntry("lib/gt-load-feature-library-jar.yaml"));
      out.write("jar_api:\n  - name: echo\n    feature: classpath:karate/echo.feature\n".getBytes(StandardCharsets.UTF_8));
    }
    ClassLoader original = Thread.currentThread().getContextClassLoader();
    // The jar loader takes the current context loader as its parent and is set as context loader
    // only for the lookup. The finally restores the original loader, so later tests on this thread
    // see the normal class path.
    try (URLClassLoader withJar = new URLClassLoader(new URL[] {jar.toURI().toURL()}, original)) {
      Thread.currentThread().setContextClassLoader(withJar);
      // The classpath*: pattern with ** has to match the entry nested under lib/ inside the jar,
      // and the parsed YAML list comes back as plain maps.
      Map<String, Object> apis = FeatureLibrary.loadFeatureLibraryFiles("classpath*:**/gt-load-feature-library*.yaml");
      assertEquals(List.of(Map.of("name", "echo", "feature", "classpath:karate/echo.feature")), apis.get("jar_api"));
    } finally {
      Thread.currentThread().setContextClassLoader(original);
    }
  }
}
