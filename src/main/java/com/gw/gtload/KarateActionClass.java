/*
 * Runs one Karate feature file on each execute call, with the arguments stored by initialize
 * combined with the Gatling session attributes; initialize must run first, or execute fails on a
 * null args.
 */
package com.gw.gtload;

import com.gw.karate.Runner;
import com.intuit.karate.PerfHook;

import io.gatling.core.session.Session;

import java.util.HashMap;

import scala.collection.immutable.Map;

public class KarateActionClass implements ITestAction {

  String featureFile;
  Map<String, String> args;

  public KarateActionClass(String featureFile) {
    this.featureFile = featureFile;
  }

  @Override
  public void initialize(Map<String, String> args) {
    this.args = args;
  }

  @Override
  public void execute(Session session, PerfHook perfHook) {
    java.util.Map<String, Object> karateMap = new HashMap<>();
    args.foreach(arg -> karateMap.put(arg._1, arg._2));
    // Session attributes are put after the arguments, so a session attribute overrides an argument
    // of the same name.
    session.attributes().foreach(arg -> karateMap.put(arg._1, arg._2));
    Runner.executeFeature(featureFile, karateMap, perfHook);
  }
}
