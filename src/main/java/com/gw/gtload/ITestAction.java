/*
 * Contract for one load-test step driven from Gatling: validate and initialize receive the Scala
 * argument map, execute runs the step for a Gatling session under a Karate perf hook, and
 * getRequestName names an HTTP request for reporting.
 */
package com.gw.gtload;

import com.intuit.karate.PerfHook;
import com.intuit.karate.RuntimeHook;
import com.intuit.karate.core.ScenarioRuntime;
import com.intuit.karate.http.HttpRequest;

import io.gatling.core.session.Session;

import java.util.Collections;
import java.util.List;

import scala.collection.immutable.Map;

public interface ITestAction {

  /**
   * A request carrying this header is reported under the header's value instead of its method and
   * URL.
   */
  String NAME_RESOLVER_HEADER = "karate-perf-group";

  default List<String> validate(Map<String, String> args) {
    return Collections.emptyList();
  }

  default void initialize(Map<String, String> args) {}

  default List<RuntimeHook> getRuntimeHooks() {
    return null;
  }

  void execute(Session session, PerfHook perfHook);

  @SuppressWarnings("unused")
  default String getRequestName(HttpRequest req, ScenarioRuntime ctx) {
    String requestName = req.getHeader(NAME_RESOLVER_HEADER);
    if (requestName == null) {
      requestName = req.getMethod() + " " + req.getUrl();
    }
    return requestName;
  }
}
