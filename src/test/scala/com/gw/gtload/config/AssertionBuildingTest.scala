/*
 * Checks that GT-Load assertion conditions become Gatling assertions, and that bad conditions or
 * scopes fail with a GtLoadConfigException. Each case builds a config whose only assertion is the
 * one under test and calls buildAssertions with Gatling's Predef and a test configuration. The
 * result is compared with assertions built by that same DSL, or the exception message is compared
 * word for word. Times come out in milliseconds, so '3 sec' must equal lt(3000).
 */
package com.gw.gtload.config

import io.gatling.commons.shared.unstable.model.stats.assertion.AssertionPathParts
import io.gatling.core.Predef
import io.gatling.core.config.GatlingConfiguration
import org.junit.Assert._
import org.junit.Test

class AssertionBuildingTest {

  /**
   * Kept implicit so the expected assertions built by the DSL and the ones from buildAssertions
   * use the same configuration.
   */
  private implicit val configuration: GatlingConfiguration = GatlingConfiguration.loadForTest()

  import Predef.{details, forAll, global}

  /**
   * Wraps one assertion in an otherwise empty loadtest config with no workloads or scenarios, so
   * only the assertion parsing runs.
   */
  private def build(scope: String, cond: String) =
    GtLoad(GtMetadata("v1", "t", "loadtest", None), Seq(), None, GtExec(Seq(), Seq(Assertion(scope, cond))))
      .buildAssertions(Predef, configuration)

  /**
   * The fail call sits inside the try but raises an AssertionError, which this catch does not
   * take, so a condition that parses makes the test fail.
   */
  private def failure(cond: String): String =
    try { build("global", cond); fail(s"expected GtLoadConfigException for: $cond"); "" }
    catch { case e: GtLoadConfigException => e.getMessage }

  @Test
  def binaryConditionsAndScopes(): Unit = {
    assertEquals(Seq(global.responseTime.max.lt(3000)), build("global", "responseTime.max < 3 sec"))
    assertEquals(Seq(forAll.failedRequests.percent.lte(1.5)), build("forAll", "failedRequests.percent <= 1.5"))
    // A scope other than global or forAll is a request ID split at ' / ' into path parts. The bare
    // slash in 'grp/x' stays inside the group, and a count compares with a Long.
    assertEquals(Seq(details(AssertionPathParts(List("feat", "grp/x"))).successfulRequests.count.gte(2L)),
      build("feat / grp/x", "successfulRequests.count >= 2"))
    assertEquals(Seq(global.requestsPerSec.gt(5.0)), build("global", "requestsPerSec > 5"))
    assertEquals(Seq(global.responseTime.percentile(95).lt(250)), build("global", "responseTime.percentile(95) < 250 ms"))
    // zero needs no unit
    assertEquals(Seq(global.responseTime.min.gt(0)), build("global", "responseTime.min > 0"))
  }

  /**
   * A bare left bound takes the right bound's unit: in '1 < responseTime.mean <= 2 sec' both
   * become milliseconds, 1000 and 2000.
   */
  @Test
  def ternaryConditionsShareTheirUnit(): Unit = {
    // the left bound is mirrored: 1 < x becomes x > 1
    assertEquals(Seq(global.responseTime.mean.gt(1000), global.responseTime.mean.lte(2000)),
      build("global", "1 < responseTime.mean <= 2 sec"))
    // When each bound has its own unit, each is converted alone, 2 sec to 2000 and 500 ms to 500.
    // The expected order follows the text, left bound first.
    assertEquals(Seq(global.responseTime.max.lte(2000), global.responseTime.max.gt(500)),
      build("global", "2 sec >= responseTime.max > 500 ms"))
  }

  @Test
  def conditionErrors(): Unit = {
    // Both operators must point the same way, and the range check compares converted values: 2000
    // ms is not below 1500 ms, though the message quotes the bounds as written.
    assertEquals("Inconsistent operators: <, >", failure("200 ms < responseTime.max > 300 ms"))
    assertEquals("Range is empty: 2 sec is NOT < 1500 ms", failure("2 sec < responseTime.max < 1500 ms"))
    // Units are checked per stat: responseTime needs one and counts reject one. Percentile
    // arguments and percent values must lie within 0 to 100.
    assertEquals("Assertion on 'responseTime' requires time unit (one of: ms, sec, min)", failure("responseTime.max < 300"))
    assertEquals("Unit 'ms' only allowed for time-based metrics", failure("failedRequests.count < 3 ms"))
    assertEquals("Percentile argument must be between 0 and 100", failure("responseTime.percentile(101) < 1 s"))
    assertEquals("Comparison with percentage must be between 0 and 100", failure("failedRequests.percent < 101"))
    // Names are checked at three levels: the stat, the metric, and whether the metric fits the
    // stat. A stat with no metric fails and lists the allowed ones.
    assertEquals("Unknown stat: latency", failure("latency.max < 1 sec"))
    assertEquals("Unknown metric: median", failure("responseTime.median < 1 sec"))
    assertEquals("Unknown unit: hours", failure("responseTime.max < 1 hours"))
    assertEquals("Illegal metric for responseTime: count", failure("responseTime.count < 3 ms"))
    assertEquals("Illegal metric for requestsPerSec: max", failure("requestsPerSec.max < 3"))
    assertEquals("Missing metric for allRequests, one of: count, percent", failure("allRequests < 3"))
    // Only part of the message is checked for a condition that ends after its operator.
    assertTrue(failure("responseTime.max <").contains("Syntax error on assertion condition"))

    // Varies the scope while keeping a valid condition, so the error can only come from reading
    // the request ID.
    def scopeFailure(scope: String) =
      try { build(scope, "allRequests.count > 1"); fail(); "" } catch { case e: GtLoadConfigException => e.getMessage }
    assertEquals("Empty request ID", scopeFailure(""))
    assertTrue(scopeFailure("feature-only").startsWith("Malformed request ID"))
  }
}
