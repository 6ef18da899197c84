/*
 * Tests how the text steps of a GT-Load workload become Gatling user-injection steps through
 * buildUserInjectionSteps. Open-model steps come back in a Right and closed-model steps in a Left.
 * Each is compared with steps built by Gatling's own DSL, so a parsed step must equal its DSL
 * counterpart. A workload can instead give users, duration and ramps, which expand into closed
 * steps. Bad steps, mixed models and unknown ids fail with a GtLoadConfigException whose message
 * is checked.
 */
package com.gw.gtload.config

import io.gatling.core.Predef._
import io.gatling.core.controller.inject.open.PoissonOpenInjection
import org.junit.Assert._
import org.junit.Test

import scala.concurrent.duration._

class InjectionDslTest {

  /**
   * Builds a loadtest config holding only the given workloads, with no feeds, scenarios or
   * assertions.
   */
  private def load(workloads: Seq[GtWorkload]) =
    GtLoad(GtMetadata("v1", "t", "loadtest", None), workloads, None, GtExec(Seq(), Seq()))

  /**
   * Gives workload w only text steps, leaving users, duration and ramps unset, and returns the
   * parsed steps of w.
   */
  private def steps(step: String*) =
    load(Seq(GtWorkload("w", Some(step), None, None, None, None))).buildUserInjectionSteps("w")

  /**
   * Evaluates f by name inside the try and returns the message of the GtLoadConfigException it
   * throws. If nothing is thrown, fail raises an AssertionError, which this catch does not take.
   */
  private def failure(f: => Any): String =
    try { f; fail("expected GtLoadConfigException"); "" } catch { case e: GtLoadConfigException => e.getMessage }

  @Test
  def openStepForms(): Unit = {
    // Several phrasings map to one step: '4 users' without 'at once' is still atOnceUsers, and
    // 'ramp from 1 to 10' takes a 'from'. In the increment step, 'starting from 10' comes last in
    // the text though the DSL sets it before the ramps.
    assertEquals(Right(Seq(
      nothingFor(5.seconds),
      atOnceUsers(3),
      atOnceUsers(4),
      rampUsers(10) during 20.seconds,
      heavisideUsers(10) during 20.seconds,
      constantUsersPerSec(5) during 1.minute,
      rampUsersPerSec(1) to 10 during 30.seconds,
      incrementUsersPerSec(5).times(3).eachLevelLasting(10.seconds).startingFrom(10).separatedByRampsLasting(2.seconds)
    )), steps(
      "nothing for 5 seconds",
      "3 users at once",
      "4 users",
      "ramp 10 users during 20 seconds",
      "10 peak users during 20 seconds",
      "5 users per second during 1 minute",
      "ramp from 1 to 10 users per second during 30 sec",
      "increase users per second by 5 for 3 times with levels lasting 10 sec with ramps lasting 2 sec starting from 10"))

    // a rate per minute is turned into a rate per second
    steps("30 users per minute during 2 min, randomized") match {
      // The ', randomized' suffix yields a PoissonOpenInjection, matched by fields instead of
      // equality. Here 30 users per minute over 2 min must give start and end rates of 0.5 with
      // the duration kept.
      case Right(Seq(PoissonOpenInjection(duration, start, end, _))) =>
        assertEquals((2.minutes, 0.5, 0.5), (duration, start, end))
      case other => fail(s"unexpected steps: $other")
    }

    // a fraction of a unit is kept
    assertEquals(Right(Seq(nothingFor(90.seconds))), steps("nothing for 1.5 minutes"))
  }

  @Test
  def closedStepForms(): Unit = {
    // Closed steps come back in a Left. 'ramp 1 to 10' needs no 'from', and an increment with no
    // 'starting from' starts from 0.
    assertEquals(Left(Seq(
      constantConcurrentUsers(10) during 30.seconds,
      rampConcurrentUsers(1) to 10 during 30.seconds,
      incrementConcurrentUsers(2).times(3).eachLevelLasting(5.seconds).startingFrom(0)
    )), steps(
      "10 concurrent users during 30 sec",
      "ramp 1 to 10 concurrent users during 30 sec",
      "increase concurrent users by 2 for 3 times with levels lasting 5 sec"))
  }

  @Test
  def usersDurationAndRamps(): Unit = {
    // Users 10, duration 1 min, ramp-up 10 s and ramp-down 5 s expand to three closed steps: ramp
    // 0 to 10 over 10 s, hold 10 for 1 min, then ramp 10 to 0 over 5 s.
    val w = GtWorkload("w", None, Some(10), Some("1 min"), Some("10 s"), Some("5 s"))
    assertEquals(Left(Seq(
      rampConcurrentUsers(0) to 10 during 10.seconds,
      constantConcurrentUsers(10) during 1.minute,
      rampConcurrentUsers(10) to 0 during 5.seconds
    )), load(Seq(w)).buildUserInjectionSteps("w"))

    // Users without a duration is an error, a workload with neither steps nor users is empty, and
    // an id matching no workload gets its own message.
    assertEquals("gt_workloads['w']: missing 'duration' arg",
      failure(load(Seq(w.copy(duration = None))).buildUserInjectionSteps("w")))
    assertEquals("gt_workloads['w']: empty workload configuration",
      failure(load(Seq(GtWorkload("w", None, None, None, None, None))).buildUserInjectionSteps("w")))
    assertEquals("gt_workloads item id = 'x' not found", failure(load(Seq(w)).buildUserInjectionSteps("x")))
  }

  @Test
  def stepErrors(): Unit = {
    // All of a workload's steps must be open or all closed, since the result holds one model only,
    // Left or Right.
    assertEquals("gt_workloads['w']: cannot mix open and closed user injection steps",
      failure(steps("3 users at once", "10 concurrent users during 30 sec")))
    // Each clause of an increment step may appear once, and 'with levels lasting' is required.
    assertEquals("'for <count> times' can only be specified once",
      failure(steps("increase concurrent users by 2 for 3 times with levels lasting 5 sec for 4 times")))
    assertEquals("Level durations can only be specified once",
      failure(steps("increase users per second by 2 with levels lasting 5 sec with levels lasting 6 sec")))
    assertEquals("missing 'with levels lasting'", failure(steps("increase users per second by 2 for 3 times")))
    // Unit and rate words are checked once the step's shape matches: fortnights is not a unit, and
    // rates are read only per second or per minute.
    assertEquals("Unknown unit: fortnights", failure(steps("nothing for 5 fortnights")))
    assertEquals("User injection rate must be 'per second' or 'per minute'",
      failure(steps("5 users per hour during 1 minute")))
    // A ramp with no duration is a syntax error; only part of that message is checked.
    assertTrue(failure(steps("ramp 10 users")).contains("Syntax error on workload step"))
  }
}
