/*
 * Holds the parsed top-level load configuration and turns it into Gatling constructs. validate
 * gathers errors from the metadata, workloads, feeds and exec sections, then adds duplicate-ID and
 * cross-reference checks. buildUserInjectionSteps resolves a workload ID to closed or open
 * injection steps. It builds these either from the users/duration/ramp settings through
 * buildPhLikeInjectionSteps, or from DSL step strings through buildOneInjectionStep.
 * buildScenarios, buildNameResolver and buildAssertions derive population builders, a
 * request-naming function and assertions from the exec scenarios and assertions.
 */
package com.gw.gtload.config

import com.gw.gtload.config.GtLoadConfig.{findDuplicates, parseDuration}
import com.gw.gtload.config.InjectionModel._
import com.gw.gtload.ITestAction
import com.intuit.karate.core.ScenarioRuntime
import com.intuit.karate.http.HttpRequest
import io.gatling.commons.stats.assertion.{Assertion => GatlingAssertion}
import io.gatling.core.Predef._
import io.gatling.core.assertion.AssertionSupport
import io.gatling.core.config.GatlingConfiguration
import io.gatling.core.controller.inject.closed.ClosedInjectionStep
import io.gatling.core.controller.inject.open.OpenInjectionStep
import io.gatling.core.structure.PopulationBuilder

import scala.collection.mutable

/**
 * top-level YAML elements
 * @param gt_load       load elements
 * @param gt_workloads  workload elements
 * @param gt_feeds      feeder elements
 * @param gt_exec       executor (scenario) elements
 */
case class GtLoad(gt_load: GtMetadata,
                  gt_workloads: Seq[GtWorkload],
                  gt_feeds: Option[Seq[GtFeed]],
                  gt_exec: GtExec
                 ) extends Validatable with Assertable {

  /**
   * validate the load config.
   * mainly check for duplicate IDs and references to non-existing elements.
   * @return a list of validation errors
   */
  override def validate: Seq[String] = {
    // Errors are collected rather than thrown, so one call reports every problem at once; an empty
    // result means the config passed.
    val errBuf = mutable.ArrayBuffer[String]()

    errBuf ++= gt_load.validate

    // validate workloads
    errBuf ++= gt_workloads flatMap (_.validate)
    // A repeated workload ID is reported once in a comma-joined list. Lookups later stop at the
    // first match, so a duplicate would silently shadow later entries.
    val dupWorkloadIds = findDuplicates(gt_workloads map (_.id))
    if (dupWorkloadIds.nonEmpty) {
      errBuf += "gt_workloads: duplicate workload ID(s): " + (dupWorkloadIds mkString ",")
    }

    // validate feeds
    if (gt_feeds.isDefined) {
      // Feeds are optional; when gt_feeds is None, no per-feed or duplicate checks run.
      errBuf ++= gt_feeds.get flatMap (_.validate)
      val dupFeedIds = findDuplicates(gt_feeds.get map (_.id))
      if (dupFeedIds.nonEmpty) {
        errBuf += "gt_feeds: duplicate feed ID(s): " + (dupFeedIds mkString ",")
      }
    }

    // validate execs
    errBuf ++= gt_exec.validate
    // Cross-reference checks: each scenario's workload reference is checked against the declared
    // workloads, and its feed references against the feeds, which are passed as the Option.
    errBuf ++= gt_exec.scenarios flatMap (_.validateWorkloadRef(gt_workloads))
    errBuf ++= gt_exec.scenarios flatMap (_.validateFeedRefs(gt_feeds))

    errBuf.toSeq
  }

  // convert a user injection setting string into a Gatling user injection step (or steps)
  def buildUserInjectionSteps(id: String): Either[Seq[ClosedInjectionStep], Seq[OpenInjectionStep]] = {
    // Takes the first workload with this ID. The result is Left for closed (concurrent-user)
    // injection and Right for open (arrival-rate) injection.
    gt_workloads.find(_.id == id) match {
      case Some(workload) =>
        // 'steps' is exclusive: combining it with users, duration, ramp_up or ramp_down is an
        // error rather than a merge.
        if (workload.steps.isDefined) {
          if (workload.users.isDefined || workload.duration.isDefined
            || workload.ramp_up.isDefined || workload.ramp_down.isDefined)
            throw new GtLoadConfigException(s"gt_workloads['$id']: cannot have other args if 'steps' is defined")

          val steps = workload.steps.get
          // Each step string is parsed on its own into Left (closed) or Right (open).
          val gatlingSteps = steps map buildOneInjectionStep
          // All steps must land on the same side of the Either, or the config is rejected. An
          // empty steps list passes the first forall and yields Left(empty).
          if (gatlingSteps.forall(_.isLeft)) {
            Left(gatlingSteps collect { case Left(x) => x })
          } else if (gatlingSteps.forall(_.isRight)) {
            Right(gatlingSteps collect { case Right(x) => x })
          } else throw new GtLoadConfigException(s"gt_workloads['$id']: cannot mix open and closed user injection steps")
        } else {
          if (workload.users.isDefined || workload.duration.isDefined
            || workload.ramp_up.isDefined || workload.ramp_down.isDefined) {
            // Any one of the four settings selects the closed users/duration form. The builder
            // below then insists on both users and duration.
            Left(buildPhLikeInjectionSteps(id))
          } else throw new GtLoadConfigException(s"gt_workloads['$id']: empty workload configuration")
        }

      // An unknown workload ID is a configuration error, not an empty injection.
      case None => throw new GtLoadConfigException(s"gt_workloads item id = '$id' not found")
    }
  }

  // convert users, duration, ramp_up, and ramp_down into a Gatling closed user injection workload
  private def buildPhLikeInjectionSteps(id: String): Seq[ClosedInjectionStep] = {
    gt_workloads.find(_.id == id) match {
      case Some(workload) =>
        // users and duration are both required, even when only a ramp was given.
        if (workload.users.isEmpty) throw new GtLoadConfigException(s"gt_workloads['$id']: missing 'users' arg")
        if (workload.duration.isEmpty) throw new GtLoadConfigException(s"gt_workloads['$id']: missing 'duration' arg")
        val users : Int = workload.users.get
        val testDuration = parseDuration(workload.duration.get)

        val steps = mutable.ArrayBuffer[ClosedInjectionStep]()
        // Example: users 10, with ramp_up, duration and ramp_down parsing to 1 min, 5 min and 30
        // s. This gives a ramp from 0 to 10 over 1 min, then 10 held for 5 min, then a ramp from
        // 10 to 0 over 30 s.
        if (workload.ramp_up.isDefined) {
          val rampUpDuration = parseDuration(workload.ramp_up.get)
          steps += rampConcurrentUsers(0) to users during rampUpDuration
        }
        steps += constantConcurrentUsers(users) during testDuration
        if (workload.ramp_down.isDefined) {
          val rampDownDuration = parseDuration(workload.ramp_down.get)
          steps += rampConcurrentUsers(users) to 0 during rampDownDuration
        }
        steps.toSeq

      case None => throw new GtLoadConfigException(s"gt_workloads item id = '$id' not found")
    }
  }

  /**
   * Parses one DSL step with InjectionDsl and maps the parsed case to the matching Gatling
   * builder.
   */
  private def buildOneInjectionStep(step: String): Either[ClosedInjectionStep, OpenInjectionStep] = {
    InjectionDsl(step) match {
      case UserCountOpenInjectionStep(users, duration, peak) =>
        users match {
          // Case order matters. Zero users always yields a pause for the duration, whatever the
          // other flags. Then a zero-length duration injects all users at once (e.g. 50 users over
          // 0 → atOnceUsers(50)). Then peak selects a heaviside curve, and otherwise users are
          // ramped linearly.
          case 0 => Right(nothingFor(duration))
          case _ if duration.length == 0L => Right(atOnceUsers(users))
          case _ if peak => Right(heavisideUsers(users) during duration)
          case _ => Right(rampUsers(users) during duration)
        }
      case UserRateOpenInjectionStep(startRatePerSec,endRatePerSec,duration,randomized) =>
        startRatePerSec match {
          // The backticked pattern compares against endRatePerSec instead of binding a new name.
          // For example, 5 to 5 gives a constant 5 users/sec, while 5 to 20 ramps the rate. Either
          // form can be randomized.
          case `endRatePerSec` =>
            val step = constantUsersPerSec(startRatePerSec) during duration
            Right(if (randomized) step.randomized else step)
          case _ =>
            val step = rampUsersPerSec(startRatePerSec) to endRatePerSec during duration
            Right(if (randomized) step.randomized else step)
        }
      case IncrementUserRateOpenInjectionStep(rateIncrement,preArgs,postArgs) =>
        // Clauses before and after the increment are pooled, so their position in the text doesn't
        // matter; checkIncrementArgs rejects any clause given twice.
        val args = preArgs.appendedAll(postArgs)
        checkIncrementArgs(args)
        // Defaults: one level and a start rate of 0.0. The level duration has no default and must
        // be given.
        val count = args.find(_.isInstanceOf[GtIncArgCount]) match {
          case Some(c) => c.asInstanceOf[GtIncArgCount].count
          case None => 1
        }
        val startRatePerSec = args.find(_.isInstanceOf[GtIncArgStartingFrom]) match {
          case Some(f) => f.asInstanceOf[GtIncArgStartingFrom].numLiteral.toDouble
          case None => 0.0
        }
        val levelDuration = args.find(_.isInstanceOf[GtIncArgLevelDuration]) match {
          case Some(d) =>d.asInstanceOf[GtIncArgLevelDuration].duration
          case None =>
            throw new GtLoadConfigException(s"missing 'with levels lasting'")
        }

        val step1 = incrementUsersPerSec(rateIncrement) times count
        val step2 = step1.eachLevelLasting(levelDuration) startingFrom startRatePerSec
        // Ramps between levels are optional; without them the rate steps straight from one level
        // to the next.
        val step = args.find(_.isInstanceOf[GtIncArgRampDuration]) match {
          case Some(d) => step2 separatedByRampsLasting d.asInstanceOf[GtIncArgRampDuration].duration
          case None => step2
        }
        Right(step)
      // Closed constant and ramp steps map one-to-one onto Gatling's concurrent-user builders.
      case ConstantUsersClosedInjectionStep(count,duration) => Left(constantConcurrentUsers(count) during duration)
      case RampUsersClosedInjectionStep(startCount,endCount,duration) => Left(rampConcurrentUsers(startCount) to endCount during duration)
      // Mirrors the open increment case, but with concurrent users instead of arrival rates.
      case IncrementUsersClosedInjectionStep(usersIncrement,preArgs,postArgs) =>
        val args = preArgs.appendedAll(postArgs)
        checkIncrementArgs(args)
        val count = args.find(_.isInstanceOf[GtIncArgCount]) match {
          case Some(c) => c.asInstanceOf[GtIncArgCount].count
          case None => 1
        }
        val startUsers = args.find(_.isInstanceOf[GtIncArgStartingFrom]) match {
          case Some(f) => f.asInstanceOf[GtIncArgStartingFrom].numLiteral.toInt
          case None => 0
        }
        val levelDuration = args.find(_.isInstanceOf[GtIncArgLevelDuration]) match {
          case Some(d) => d.asInstanceOf[GtIncArgLevelDuration].duration
          case None =>
            throw new GtLoadConfigException(s"missing 'with levels lasting'")
        }

        val step1 = incrementConcurrentUsers(usersIncrement) times count
        val step2 = step1.eachLevelLasting(levelDuration) startingFrom startUsers
        val step = args.find(_.isInstanceOf[GtIncArgRampDuration]) match {
          case Some(d) => step2 separatedByRampsLasting d.asInstanceOf[GtIncArgRampDuration].duration
          case None => step2
        }
        Left(step)
    }
  }

  /**
   * Only rejects repeated clauses; missing clauses are handled by the callers through defaults or
   * their own errors.
   */
  private def checkIncrementArgs(args: List[GtIncrementArg]): Unit = {
    val countArgs : Seq[GtIncArgCount] = args collect { case a: GtIncArgCount => a }
    if (countArgs.length > 1)
      throw new GtLoadConfigException("'for <count> times' can only be specified once")

    val startingFromArgs : Seq[GtIncArgStartingFrom] = args collect { case a: GtIncArgStartingFrom => a }
    if (startingFromArgs.length > 1)
      throw new GtLoadConfigException("'starting from' can only be specified once")

    val rampArgs : Seq[GtIncArgRampDuration] = args collect { case a: GtIncArgRampDuration => a }
    if (rampArgs.length > 1)
      throw new GtLoadConfigException("Ramp durations can only be specified once")

    val levelArgs : Seq[GtIncArgLevelDuration] = args collect { case a: GtIncArgLevelDuration => a }
    if (levelArgs.length > 1)
      throw new GtLoadConfigException("Level durations can only be specified once")

  }

  /**
   * build Gatling scenario builders from the load config
   * @param simulation the Gatling simulation instance
   * @return a list of Gatling scenario builders
   */
  def buildScenarios(simulation: Simulation): List[PopulationBuilder] =
    // Produces one population builder per exec scenario, in declaration order. Each scenario's
    // buildScenario receives this config object.
    gt_exec.scenarios.map(_.buildScenario(simulation, this)).toList

  /**
   * build the "name resolver" function used by Gatling to assign names to transactions.
   * we solicit the help of the test actions (ultimately delegating to those specified in
   * scenario(s)) to name the transactions.
   *
   * @return the name resolver function
   */
  def buildNameResolver: Function2[HttpRequest,ScenarioRuntime,String] = {
    // The test actions are gathered once, when the resolver is built, not on every request.
    val test_actions: Seq[ITestAction] = gt_exec.scenarios map (_.getOrMakeTestAction)
    (req: HttpRequest, ctx: ScenarioRuntime) => {
      val iter=test_actions.iterator
      var sOpt : Option[String] = None
      // Test actions are asked in scenario order, and the first non-null name wins. Option turns
      // a null answer into None, so the search goes on.
      while (iter.hasNext && sOpt.isEmpty) {
        sOpt = Option(iter.next().getRequestName(req, ctx))
      }
      sOpt match {
        case Some(n) => n
        // When no action names the request, null is returned, the same value an action gives when
        // it declines.
        case None => null
      }
    }
  }

  /**
   * find the total number of the iterations, in all the specified scenarios
   * @return the total iteration count
   */
  def totalIterations: Int = gt_exec.scenarios.map(_.iterations.getOrElse(0)).sum

  /**
   * build the test assertions.
   */
  override def buildAssertions(support: AssertionSupport = io.gatling.core.Predef,
                               configuration: GatlingConfiguration = io.gatling.core.Predef.configuration): Seq[GatlingAssertion] =
    // Each configured assertion may expand to several Gatling assertions. By default, the support
    // and configuration come from Gatling's Predef.
    gt_exec.assertions flatMap (a => buildAssertion(a, support, configuration))

}
