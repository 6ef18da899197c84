package com.gw.gtload

import java.io.File
import java.nio.file.{Files, Paths}
import java.util.concurrent.ConcurrentLinkedQueue

import com.intuit.karate.PerfHook
import com.intuit.karate.core.{MockServer, PerfEvent}
import gw.gtapi.util.GatlingLogUtil
import io.gatling.app.Gatling
import io.gatling.core.config.GatlingPropertiesBuilder
import io.gatling.core.session.Session
import org.junit.Assert._
import org.junit.Test

import scala.jdk.CollectionConverters._

/** Feeds {"number": "<prefix><n>"} records without end. */
class CountingFeed extends ITestFeed {
  private var prefix = ""
  private var n = 0
  override def initialize(args: Map[String, String]): Unit = prefix = args("prefix")
  override def hasNext: Boolean = true
  override def next(): Map[String, String] = { n += 1; Map("number" -> s"$prefix$n") }
}

/** Records the fed number of each run and reports one event named "record". */
class RecordingAction extends ITestAction {
  override def execute(session: Session, perfHook: PerfHook): Unit = {
    RecordingAction.numbers.add(session("number").as[String])
    val now = System.currentTimeMillis
    perfHook.reportPerfEvent(new PerfEvent(now - 5, now, "record", 200))
  }
}

object RecordingAction {
  val numbers = new ConcurrentLinkedQueue[String]()
}

class GtLoadSimulationTest {

  @Test
  def gatlingRunsTheConfiguredScenariosAndAssertions(): Unit = {
    val server = MockServer.feature("classpath:gtload/echo-mock.feature").http(0).build()
    val url = s"http://localhost:${server.getPort}"
    System.setProperty("gtload.test.url", url)
    val results = new File("target/gatling-test")
    val start = System.currentTimeMillis
    val status = try {
      Gatling.fromMap(new GatlingPropertiesBuilder()
        .simulationClass(classOf[GtLoadSimulation].getName)
        .resultsDirectory(results.getPath)
        .build)
    } finally server.stop()
    // every scenario is capped, so the run ends once both have made their runs
    assertTrue(System.currentTimeMillis - start < 30000)

    // GTLOAD_CONFIG is set by Surefire; the saved config holds the substituted URL
    val saved = new String(Files.readAllBytes(Paths.get("reports", "gatling", "parameters.yaml")))
    assertTrue(saved.contains(s"value: $url"))

    val run = results.listFiles().filter(_.isDirectory).maxBy(_.lastModified)
    val log = Files.readAllLines(new File(run, "simulation.log").toPath).asScala.filter(_.startsWith("REQUEST"))
    assertEquals(2, log.count(_.startsWith("REQUEST\techo\tping\t")))
    assertEquals(4, log.count(_.startsWith("REQUEST\tjava_scenario\trecord\t")))
    assertEquals(Seq("echo / ping", "java_scenario / record"),
      GatlingLogUtil.getRequestIds(new File(run, "simulation.log")).asScala)

    // four of the six users ran the action, each with its own fed record
    val numbers = RecordingAction.numbers.asScala.toSet
    assertEquals(4, numbers.size)
    assertTrue(numbers.subsetOf((1 to 6).map(n => s"n$n").toSet))

    // both assertions were evaluated: the first holds, the second fails the run
    val assertions = new String(Files.readAllBytes(new File(run, "js/assertions.json").toPath))
    assertEquals(Seq("true", "false"), """"result": (true|false)""".r.findAllMatchIn(assertions).map(_.group(1)).toSeq)
    assertEquals(2, status)
  }
}
