/*
 * Tests loading and checking of GT-Load YAML configs through GtLoadConfig. validate gathers every
 * problem of a parsed config as messages instead of stopping at the first. YAML decoding errors
 * name the failing field, and parseDuration reads a number followed by a time unit. An undefined
 * environment variable stops loading from a URL.
 */
package com.gw.gtload.config

import java.nio.file.Files

import org.junit.Assert._
import org.junit.Test

import scala.concurrent.duration._

class GtLoadConfigTest {

  @Test
  def validationReportsEveryError(): Unit = {
    // One config packs many faults, so a single validate call must report all of them. Workload id
    // w and scenario id s repeat, and class and feature names point at things that do not exist.
    val config = GtLoadConfig.fromString(
      """gt_load: {version: v2, name: '', kind: soak}
        |gt_workloads:
        |  - {id: 1w, users: 2, duration: 1 min}
        |  - {id: w, steps: []}
        |  - {id: w, users: -1, duration: soon}
        |gt_feeds:
        |  - {id: f, feed_class: java.lang.String}
        |  - {id: g, feed_class: no.such.Feed}
        |gt_exec:
        |  scenarios:
        |    - {id: s, workload: w, feeds: [f, h], test_action_class: com.gw.gtload.KarateActionClass, test_action_feature: x.feature}
        |    - {id: s, workload: nowhere}
        |    - {id: t, workload: w, test_action_feature: missing.feature}
        |  assertions: []
        |""".stripMargin)
    // Compared as a set, so message order is free and a message produced twice counts once. Every
    // listed message must still appear exactly as written.
    assertEquals(Set(
      "gt_load.version: 'v2' is not a valid version",
      "gt_load.name: cannot be empty",
      "gt_load.kind: 'soak' is not valid (must be one of: datagen,loadtest)",
      "gt_workloads['1w'].id: '1w' is not a valid id (must start with letter or underscore, followed by zero or more letters, digits, or underscores)",
      "gt_workloads['w'].steps: must have at least one user injection step",
      "gt_workloads['w'].users: must be >= 0",
      "gt_workloads['w'].duration: syntax error (expected number followed by time unit)",
      "gt_workloads: duplicate workload ID(s): w",
      "gt_feeds['f'].feed_class: class java.lang.String is not a com.gw.gtload.ITestFeed",
      "gt_feeds['g'].feed_class: class 'no.such.Feed' not found",
      "gt_exec: duplicate scenario ID(s): s",
      "gt_exec.scenarios['s']: cannot define both test_action_class and test_action_feature",
      "gt_exec.scenarios['s']: either test_action_class or test_action_feature must be defined",
      "gt_exec.scenarios['t'].test_action_feature: feature file 'missing.feature' not found",
      "gt_exec.scenarios['s'].workload: could not find workload with id: 'nowhere'",
      "gt_exec.scenarios['s'].feeds: could not find feed with id: 'h'"
    ), config.validate.toSet)
  }

  @Test
  def yamlErrorsNameTheField(): Unit = {
    // Parsing, not validation, fails here: gt_exec lacks its required assertions list. The message
    // puts the field's path before the YAML library's own text.
    val e = assertThrows(classOf[GtLoadConfigException], () =>
      GtLoadConfig.fromString("gt_load: {version: v1, name: n, kind: datagen}\ngt_workloads: []\ngt_exec: {scenarios: []}"))
    assertEquals("gt_exec.assertions: YamlObject is missing required member 'assertions'", e.getMessage)
  }

  @Test
  def parseDuration(): Unit = {
    assertEquals(20.milliseconds, GtLoadConfig.parseDuration("20ms"))
    // The number may be fractional, have no space before the unit, or lack digits on one side of
    // the point. For example, 1.5 hours gives 90 minutes and .5 sec gives 500 ms.
    assertEquals(90.minutes, GtLoadConfig.parseDuration("1.5 hours"))
    assertEquals(1.second, GtLoadConfig.parseDuration("1. s"))
    assertEquals(500.milliseconds, GtLoadConfig.parseDuration(".5 sec"))
    assertEquals(2.days, GtLoadConfig.parseDuration("2 days"))
    // Unit names are case sensitive, so 'MS' is unknown, and the message quotes the whole input.
    assertEquals("Unknown time unit: 5 MS",
      assertThrows(classOf[GtLoadConfigException], () => GtLoadConfig.parseDuration("5 MS")).getMessage)
    // A lone point is not a number, so this fails too; its message is not checked.
    assertThrows(classOf[GtLoadConfigException], () => GtLoadConfig.parseDuration("."))
  }

  @Test
  def undefinedVariableStopsLoading(): Unit = {
    val file = Files.createTempFile("gtload", ".yaml")
    Files.write(file, "gt_load: {version: v1, name: '${env:GTLOAD_NO_SUCH_VARIABLE}', kind: datagen}".getBytes)
    // The config is loaded through a file: URL. A variable the environment does not define must
    // raise an IllegalArgumentException naming it, instead of leaving the placeholder in the name.
    val e = assertThrows(classOf[IllegalArgumentException], () => GtLoadConfig.fromURL("file:" + file))
    assertTrue(e.getMessage, e.getMessage.contains("GTLOAD_NO_SUCH_VARIABLE"))
  }
}
