/*
 * Runs Karate features, or single tagged scenarios, in-process and returns their variables. One
 * Karate builder is created lazily under a lock, together with the callonce and callSingle caches
 * and an HTTP client factory from ReusableHttpClient; every execute copies that builder and sets
 * the shared caches on the copy, so cached results are shared by all calls in the JVM. Without a
 * perf hook the feature runs on the calling thread; with one, the hook's submit runs it and
 * afterFeature is chained after it. Success returns deep-copied variables, failure throws.
 */
package com.gw.karate;

import com.gw.karate.http.ReusableHttpClient;
import com.intuit.karate.FileUtils;
import com.intuit.karate.JsonUtils;
import com.intuit.karate.PerfHook;
import com.intuit.karate.Suite;
import com.intuit.karate.core.Feature;
import com.intuit.karate.core.FeatureResult;
import com.intuit.karate.core.FeatureRuntime;
import com.intuit.karate.core.FeatureSection;
import com.intuit.karate.core.ScenarioCall;
import com.intuit.karate.http.HttpClientFactory;
import com.intuit.karate.resource.Resource;
import com.intuit.karate.resource.ResourceUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import net.minidev.json.JSONArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Runner {

  private static final Logger LOGGER = LoggerFactory.getLogger(Runner.class);
  /**
   * volatile lets the double-checked lock publish the builder; the caches are assigned under the
   * same lock before the builder is returned, so execute finds them set.
   */
  private static volatile com.intuit.karate.Runner.Builder karateRunnerBuilder;
  private static volatile Map<String, ScenarioCall.Result> karateCallOnceCache;
  private static volatile Map<String, Object> karateCallSingleCache;

  private static com.intuit.karate.Runner.Builder getKarateRunnerBuilder() {
    if (karateRunnerBuilder == null) {
      synchronized (Runner.class) {
        if (karateRunnerBuilder == null) {
          karateRunnerBuilder = new com.intuit.karate.Runner.Builder();
          karateCallOnceCache = new LinkedHashMap<>();
          karateCallSingleCache = new LinkedHashMap<>();
          // Every run gets its HTTP clients from ReusableHttpClient, whatever factory a caller
          // passes to the deprecated overloads.
          karateRunnerBuilder.clientFactory(ReusableHttpClient::getHttpClient);
        }
      }
    }
    return karateRunnerBuilder;
  }

  public static Map<String, Object> executeScenario(
      String featureFilePath, String scenarioTagToExecute, Map<String, Object> args) {
    return executeScenario(featureFilePath, scenarioTagToExecute, args, null, null);
  }

  public static Map<String, Object> executeScenario(
      String featureFilePath, String scenarioTagToExecute, Map<String, Object> args, PerfHook perfHook) {
    return execute(featureFilePath, scenarioTagToExecute, args, perfHook);
  }

  /**
   * The httpClientFactory argument is ignored; the shared factory is used.
   */
  @Deprecated
  public static Map<String, Object> executeScenario(
      String featureFilePath,
      String scenarioTagToExecute,
      Map<String, Object> args,
      HttpClientFactory httpClientFactory) {
    return execute(featureFilePath, scenarioTagToExecute, args, null);
  }

  public static Map<String, Object> executeFeature(String featureFilePath, Map<String, Object> args) {
    return execute(featureFilePath, null, args, null);
  }

  public static Map<String, Object> executeFeature(
      String featureFilePath, Map<String, Object> args, PerfHook perfHook) {
    return execute(featureFilePath, null, args, perfHook);
  }

  @Deprecated
  public static Map<String, Object> executeFeature(
      String featureFilePath, Map<String, Object> args, HttpClientFactory httpClientFactory) {
    return execute(featureFilePath, null, args, null);
  }

  @Deprecated
  public static Map<String, Object> executeScenario(
      String featureFilePath,
      String scenarioTagToExecute,
      Map<String, Object> args,
      PerfHook perfHook,
      HttpClientFactory httpClientFactory) {
    return execute(featureFilePath, scenarioTagToExecute, args, perfHook);
  }

  /**
   * A section matches when its scenario, or any example of its outline, has the name among its
   * effective tags.
   */
  private static Predicate<FeatureSection> scenarioWithName(String name) {
    // An outline section holds no plain scenario, so its example scenarios are checked instead.
    return scenario -> scenario.isOutline()
        ? scenario.getScenarioOutline().getScenarios().stream().anyMatch(s -> s.getTagsEffective().contains(name))
        : scenario.getScenario().getTagsEffective().contains(name);
  }

  private static Map<String, Object> execute(
      String featureFilePath,
      String scenarioTagToExecute,
      Map<String, Object> args,
      PerfHook perfHook) {

    // Working on a copy keeps per-call settings such as tags from leaking into the shared builder
    // used by other threads.
    com.intuit.karate.Runner.Builder runnerBuilder = getKarateRunnerBuilder().copy();
    runnerBuilder.callOnceCache(karateCallOnceCache);
    runnerBuilder.callSingleCache(karateCallSingleCache);
    // The feature is handed straight to FeatureRuntime below, so the suite lists none and runs
    // single-threaded.
    runnerBuilder.features(Collections.emptyList());
    runnerBuilder.threads(1);
    // Karate runs a scenario called by tag only under a perf hook, so a plain run selects it by tag.
    if (perfHook == null && scenarioTagToExecute != null) {
      runnerBuilder.tags(scenarioTagToExecute);
    }
    Suite suite = new Suite(runnerBuilder);
    Resource resource = ResourceUtils.getResource(FileUtils.WORKING_DIR, featureFilePath);
    Feature feature = Feature.read(resource);
    try {
      // Feature.read has already parsed the stream; a failed close is only logged and the run goes
      // on.
      resource.getStream().close();
    } catch (IOException e) {
      LOGGER.error("com.gw.karate.Runner : Couldn't close Feature resource InputStream");
    }

    if (scenarioTagToExecute != null) {
      if (perfHook != null) {
        // Under a perf hook the tag becomes the feature's call tag, which LoggingPerfHook uses as
        // its group name.
        feature.setCallTag(scenarioTagToExecute);
      }
      // Checked before anything runs, so an unknown tag fails fast with the feature's name in the
      // message.
      if (feature.getSections().stream().filter(scenarioWithName(scenarioTagToExecute)).findFirst().isEmpty()) {
        throw new RuntimeException("Runner.java: karate feature='" + feature.getName() + "'" + " does not contain scenario='" + scenarioTagToExecute +
            "'");
      }
    }

    FeatureRuntime featureRuntime;
    if (perfHook == null) {
      featureRuntime = FeatureRuntime.of(suite, feature, args);
      featureRuntime.caller.setKarateConfigDisabled(false);
      featureRuntime.run();
    } else {
      featureRuntime = FeatureRuntime.of(suite, feature, args, perfHook);
      featureRuntime.caller.setKarateConfigDisabled(false);
      // afterFeature is chained to run once the feature completes, receiving that run's result.
      featureRuntime.setNext(() -> perfHook.afterFeature(featureRuntime.result));
      // The result is read right after this call, so submit must have finished running the feature
      // before it returns.
      perfHook.submit(featureRuntime);
    }

    FeatureResult result = featureRuntime.result;
    if (result.isEmpty()) {
      throw new RuntimeException("Runner.java: karate feature didn't return results");
    } else if (result.isFailed()) {
      // promote failures from the FeatureResult
      Object requestPayload = result.getVariables().get("requestPayload");
      Object response = result.getVariables().get("response");
      LOGGER.debug("[Thread {}] Failure executing {}@{}\n" +
              "arguments:\n" +
              "{}\n" +
              "Last request:\n" +
              "{}\n" +
              "Last response:\n" +
              "{}",
          Thread.currentThread().getId(),
          featureFilePath,
          scenarioTagToExecute,
          (Objects.nonNull(args) && !args.isEmpty()) ? JsonUtils.toJsonSafe(args, true) : "<no arguments>",
          Objects.nonNull(requestPayload) ? JsonUtils.toJsonSafe(requestPayload, true) : "<empty body>",
          Objects.nonNull(response) ? JsonUtils.toJsonSafe(response, true) : "<empty body>");
      // All error messages of the failed scenarios are thrown together as one exception.
      throw result.getErrorMessagesCombined();
    } else {
      // Variables keep their order, and each value is deep-copied: a "response" of
      // {items:[{id:1}]} comes back as a new map holding a new list holding a new map.
      Map<String, Object> output = new LinkedHashMap<>();
      for (Map.Entry<String, Object> entry : result.getVariables().entrySet()) {
        output.put(entry.getKey(), copyMapsAndListsAndArrays(entry.getValue()));
      }
      return output;
    }
  }

  /**
   * JSONArray is tested before List because it is itself a List; swapping the order would turn it
   * into a plain ArrayList. Values that are neither maps nor lists are returned as the same
   * object.
   */
  private static Object copyMapsAndListsAndArrays(Object value) {
    if (value instanceof Map) {
      return copyMap((Map) value);
    } else if (value instanceof JSONArray) {
      return copyJSONArray((JSONArray) value);
    } else if (value instanceof List) {
      return copyList((List) value);
    } else {
      return value;
    }
  }

  /**
   * Every map, whatever its type, comes back as a LinkedHashMap in the source's iteration order.
   */
  private static Map<Object, Object> copyMap(Map map) {
    Map<Object, Object> output = new LinkedHashMap<>();
    map.forEach(
        (key, value) -> {
          output.put(key, copyMapsAndListsAndArrays(value));
        });
    return output;
  }

  private static List<Object> copyList(List<Object> list) {
    List<Object> output = new ArrayList<>();
    list.forEach(
        value -> {
          output.add(copyMapsAndListsAndArrays(value));
        });
    return output;
  }

  private static JSONArray copyJSONArray(JSONArray array) {
    JSONArray output = new JSONArray();
    array.forEach(
        value -> {
          output.add(copyMapsAndListsAndArrays(value));
        });
    return output;
  }
}
