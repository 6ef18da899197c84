/*
 * Loads every classpath YAML file matching gt-load-feature-library*.yaml once, when the class is
 * initialized, into one shared map from an api name to a list of entry maps, and runs Karate
 * features looked up in that map. runApiScenario finds the api's list, picks the entry whose
 * "name" equals the requested feature, layers it over an optional entry named "defaults", lays the
 * result over the caller's args and passes the path in "feature" to Runner. The shorter entry
 * points pass a null perf hook, and runApiFeature also passes a null tag and returns only the
 * "response" variable.
 */
package com.gw.gtload;

import com.google.common.annotations.VisibleForTesting;
import com.gw.karate.Runner;
import com.intuit.karate.PerfHook;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.yaml.snakeyaml.Yaml;

public class FeatureLibrary {

  private static final Logger LOGGER = LoggerFactory.getLogger(FeatureLibrary.class);

  /**
   * The classpath*: prefix searches every classpath root, jars included, and ** matches any
   * directory depth, so several library files can be spread over modules.
   */
  private static final String GT_LOAD_FEATURE_LIBRARY_YAML_REGEX =
      "classpath*:**/gt-load-feature-library*.yaml";
  /**
   * Filled during static initialization, so a duplicate key across files makes the
   * IllegalStateException escape the initializer and the first use of the class fails.
   */
  private static final Map<String, Object> GT_LOAD_API_MAP =
      loadFeatureLibraryFiles(GT_LOAD_FEATURE_LIBRARY_YAML_REGEX);

  @VisibleForTesting
  static Map<String, Object> loadFeatureLibraryFiles(String featureLibraryRegex) {
    Map<String, Object> configs = new HashMap<>();
    try {
      ResourcePatternResolver patternResolver = new PathMatchingResourcePatternResolver();
      Resource[] featureLibraryResource = patternResolver.getResources(featureLibraryRegex);
      // No matching file gives an empty map instead of an error, so every later runApiScenario
      // call fails with "api not found".
      if (featureLibraryResource.length == 0) {
        LOGGER.warn("No FeatureLibrary files found.");
        return configs;
      }

      Arrays.stream(featureLibraryResource)
          .forEach(
              resource -> {
                try {
                  // Read through the resource's URL, so a file packed in a jar loads too. A file
                  // that can't be read is logged and skipped, and the other files still load.
                  LOGGER.info("Loading FeatureLibrary file : " + resource.getURL());
                  Map<String, Object> yamlMap =
                      new Yaml()
                          .load(
                              IOUtils.toString(resource.getURL(), Charset.defaultCharset()));
                  yamlMap.forEach(
                      (key, value) -> {
                        // The check is per top-level key across all files: two files that both
                        // define the same api name throw, even when their contents are identical.
                        if (configs.containsKey(key)) {
                          throw new IllegalStateException(
                              "Duplicate key defined. Check all FeatureLibrary files for the duplicate key '"
                                  + key
                                  + "'");
                        }
                        configs.put(key, value);
                      });

                } catch (IOException exp) {
                  LOGGER.error("Error Loading FeatureLibrary file : " + resource.getFilename(), exp);
                }
              });
      return configs;
    } catch (IOException e) {
      LOGGER.error("Error while loading FeatureLibrary files.", e);
      throw new IllegalStateException(e);
    }
  }

  /**
   * Linear scan that returns the first entry whose "name" equals the feature, or null when none
   * does; each entry is expected to carry a string "name".
   */
  private static Map<String, Object> findFeatureWithKey(
      ArrayList<Map<String, Object>> featureArrayList, String feature) {
    for (Map<String, Object> featureListElem : featureArrayList) {
      // iterating through objects in Arraylist of yaml, ex. { "defaults" | "your-feature" , "feature"
      // | "name" | "feature-tag"}
      String value = (String) featureListElem.get("name"); // check the name
      if (value.equals(feature)) {
        return featureListElem;
      }
    }
    return null;
  }

  /*
  This run your api and concrete feature with default args and override args
   */
  public static Map<String, Object> runApiScenario(
      String api, String feature, String scenarioTag, Map<String, Object> args, PerfHook perfhook) {
    // The api's value must be a YAML sequence of mappings; the cast is unchecked, so a wrong shape
    // only fails when an element is used.
    ArrayList<Map<String, Object>> apiArrayList = (ArrayList<Map<String, Object>>) GT_LOAD_API_MAP.get(api);
    if (apiArrayList == null) {
      throw new RuntimeException("api '" + api + "' not found in yaml configuration file");
    }


    Map<String, Object> featureMap = findFeatureWithKey(apiArrayList, feature);
    if (featureMap == null) {
      throw new RuntimeException(
              "karate feature '"
                      + feature
                      + "' for api '"
                      + api
                      + "' not found in yaml configuration file");
    }

    // "feature" holds the feature file path handed to Runner, which resolves it against the
    // working directory.
    String url = (String) featureMap.get("feature");
    if (url == null) {
      throw new RuntimeException(
              "api '"
                      + api
                      + "', karate feature '"
                      + feature
                      + "', url not found in yaml configuration file");
    }

    // Defaults are found by the same name lookup, so they are simply the entry named "defaults".
    Map<String, Object> defaultsMap = findFeatureWithKey(apiArrayList, "defaults");
    Map<String, Object> mergedMap;

    // The feature entry wins over defaults: defaults {feature: a.feature, timeout: 5} plus entry
    // {name: x, timeout: 10} merge to {feature: a.feature, name: x, timeout: 10}.
    if (defaultsMap != null) {
      mergedMap = new HashMap<>(defaultsMap);
      mergedMap.putAll(featureMap);
    } else {
      mergedMap = new HashMap<>(featureMap);
    }
    // The merged "name" is only the lookup key, so it is dropped before the values become feature
    // arguments.
    mergedMap.remove("name");

    // The caller's map is copied, not changed, and the YAML values are put after it, so a YAML key
    // overrides a caller argument of the same name; "feature" itself is passed along as an
    // argument too.
    Map<String, Object> mergedArgs = new HashMap<>(args);

    for (Map.Entry<String, Object> entry : mergedMap.entrySet()) {
      mergedArgs.put(entry.getKey(), entry.getValue());
    }
    return Runner.executeScenario(url, scenarioTag, mergedArgs, perfhook);
  }

  /**
   * Same as above without a perf hook, so Runner runs the feature directly on the calling thread.
   */
  public static Map<String, Object> runApiScenario(
      String api, String feature, String scenarioTag, Map<String, Object> args) {
    return runApiScenario(api, feature, scenarioTag, args, null);
  }


  @Nullable
  public static Object runApiFeature(String api, String feature, Map<String, Object> args) {
    // A null tag runs the whole feature; the result is null when the feature never set a
    // "response" variable.
    Map<String, Object> result = runApiScenario(api, feature, null, args, null);
    return result.get("response");
  }
}
