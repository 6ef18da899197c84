/*
 * Turns configured assertions, each a scope string plus a condition string, into Gatling
 * assertions. buildAssertion resolves the scope to a Gatling path and parses the condition with
 * ConditionDsl. addCondition then expands a single comparison into one assertion, or a two-sided
 * range into two. build1Condition checks that units and metrics fit the statistic and normalizes
 * time thresholds to milliseconds. addConditionArg maps the operator onto Gatling's gt/gte/lt/lte,
 * and every rule violation is raised as a GtLoadConfigException.
 */
package com.gw.gtload
package config

import io.gatling.commons.shared.unstable.model.stats.assertion.AssertionPathParts
import io.gatling.core.assertion.{AssertionSupport, AssertionWithPathAndCountMetric, AssertionWithPathAndTarget, AssertionWithPathAndTimeMetric}
import io.gatling.core.config.GatlingConfiguration

import scala.collection.mutable.ArrayBuffer
import com.gw.gtload.config.ConditionModel._

import scala.collection.immutable.Seq
import scala.language.postfixOps

/**
 * A configured assertion kept as raw text; validate reports no problems, so a bad scope or
 * condition only fails later, when buildAssertion parses it.
 */
case class Assertion(scope: String, cond: String) extends Validatable {
  override def validate: Seq[String] =
    // there aren't many quick and easy checks (condition-related validation happens during assertion-building)
    Seq.empty
}

trait Assertable {

  /**
   * Implementers collect their assertions here, typically by calling buildAssertion once per
   * configured Assertion.
   */
  def buildAssertions(support: AssertionSupport, configuration: GatlingConfiguration): Seq[io.gatling.commons.stats.assertion.Assertion]

  protected def buildAssertion(a: Assertion, support: AssertionSupport, configuration: GatlingConfiguration): Seq[io.gatling.commons.stats.assertion.Assertion] = {
    import support.{details, forAll, global}
    // Only the exact strings "forAll" and "global" select those paths; any other scope string,
    // including misspellings of them, is parsed as a request ID.
    val path = a match {
      case Assertion("forAll", _)    => forAll(configuration)
      case Assertion("global", _)    => global(configuration)
      case Assertion(partsStr, _) => details(parseRequestId(partsStr))(configuration)
    }
    addCondition(path, ConditionDsl(a.cond))
  }

  private def parseRequestId(path: String): AssertionPathParts = {
    if (path.isEmpty) {
      throw new GtLoadConfigException("Empty request ID")
    }
    // The limit of 2 splits on the first slash only and swallows spaces around it, so "checkout /
    // cart/add" yields ["checkout", "cart/add"].
    val parts = path.split("\\s*/\\s*", 2)
    if (parts.length < 2 || parts(0).isEmpty || parts(1).isEmpty) {
      throw new GtLoadConfigException("Malformed request ID (should be in the format: feature-or-scenario-name/karate-perf-group)")
    } else {
      AssertionPathParts(parts.toList)
    }
  }

  private def addCondition(scope: io.gatling.core.assertion.AssertionWithPath, cond: Cond): Seq[io.gatling.commons.stats.assertion.Assertion] = {
    val buf = ArrayBuffer[io.gatling.commons.stats.assertion.Assertion]()

    cond match {
      case BinaryCond(stat, op, boundThreshold) => buf += build1Condition(scope, stat, op, boundThreshold)

      // For example "200ms < x < 1sec": both operators point the same way, the range 200..1000 ms
      // is non-empty, and two assertions result, x > 200 ms and x < 1000 ms.
      case TernaryCond(lhsThreshold, lhsOp, stat, rhsOp, rhsThreshold) =>
        // Disallow 200 < x > 300
        if (relOpDirection(lhsOp) != relOpDirection(rhsOp)) {
          throw new GtLoadConfigException(
            s"Inconsistent operators: ${lhsOp.displayName}, ${rhsOp.displayName}")
        }

        // Disallow 300 < x < 200
        if (rangeIsEmpty(lhsThreshold, lhsOp, rhsThreshold)) {
          throw new GtLoadConfigException(
            s"Range is empty: ${lhsThreshold.displayName} is NOT ${relOpDirection(lhsOp).displayName} ${rhsThreshold.displayName}")
        }

        // Share inference of units between LHS and RHS
        val (lhs2: Threshold, rhs2: Threshold) = maybeShareUnits(lhsThreshold, rhsThreshold)

        // The left bound is written before the statistic, so its operator is mirrored: "200 < x"
        // becomes x > 200.
        buf += build1Condition(scope, stat, lhsOp, lhs2, invert = true)
        buf += build1Condition(scope, stat, rhsOp, rhs2)
    }
    buf toSeq
  }

  /**
   * Strict and non-strict forms collapse to one direction so that < and <= count as consistent.
   */
  private def relOpDirection(op: RelOp): RelOp = op match {
    case GT | GTE => GT
    case LT | LTE => LT
  }

  /**
   * Thresholds are compared after unit sharing and conversion to milliseconds; equal bounds count
   * as empty for every operator, so "5 <= x <= 5" is rejected too.
   */
  private def rangeIsEmpty(lhs: Threshold, op: RelOp, rhs: Threshold) = {
    val (lhs2: Threshold, rhs2: Threshold) = maybeShareUnits(lhs, rhs)
    val lhsNorm = normThresholdUnit(lhs2)
    val rhsNorm = normThresholdUnit(rhs2)
    op match {
      case LT | LTE => lhsNorm.n >= rhsNorm.n
      case GT | GTE => lhsNorm.n <= rhsNorm.n
    }
  }

  // Convert any time-based threshold to ms
  private def normThresholdUnit(t: Threshold) = t.unit match {
    case Some(unit) => unit match {
      case _: MILLISECONDS => t
      // For example 2 sec becomes 2000 and 1 min becomes 60000, so mixed units compare on one
      // scale.
      case _: SECONDS => t.copy(n = 1000*t.n)
      case _: MINUTES => t.copy(n = 60*1000*t.n)
    }
    case None => t
  }

  // If a unit is given for one arg, but not the other, assume they share.
  private def maybeShareUnits(lhs: Threshold, rhs: Threshold) = {
    // In "200 < x < 1sec" the bare 200 takes seconds from the right side; when both or neither
    // carry a unit, the pair is returned unchanged.
    if (lhs.unit.isDefined != rhs.unit.isDefined) {
      if (lhs.unit.isDefined)
        (lhs, rhs.copy(unit = lhs.unit))
      else
        (lhs.copy(unit = rhs.unit), rhs)
    } else
      (lhs, rhs)
  }

  private def build1Condition(
                               scope: io.gatling.core.assertion.AssertionWithPath,
                               stat: Stat,
                               op: RelOp,
                               threshold: Threshold,
                               invert: Boolean = false)
  : io.gatling.commons.stats.assertion.Assertion = {

    // The scaled value is what reaches Gatling, while the unit checks below look at the threshold
    // as written.
    val scaledThreshold: Threshold = normThresholdUnit(threshold)

    stat.baseStat match {
      case RESPONSE_TIME => // responseTime metrics MUST have time-unit, except possibly zero value
        // A zero response-time bound may omit its unit, since 0 is the same in every unit.
        if (threshold.unit.orNull == null && threshold.n != 0)
          throw new GtLoadConfigException(
            s"Assertion on 'responseTime' requires time unit (one of: ms, sec, min)")

      case _ => // non-time metrics MUST have no time-unit
        if (threshold.unit.orNull != null)
          throw new GtLoadConfigException(
            s"Unit '${threshold.unit.get.displayName}' only allowed for time-based metrics")
    }

    // Typed as Any because each branch returns a different Gatling builder type; the match below
    // recovers the concrete type.
    val genericAssertionWithPathAndTarget: Any = stat.baseStat match {
      case RESPONSE_TIME =>
        scope.responseTime
      case ALL_REQUESTS =>
        scope.allRequests
      case FAILED_REQUESTS =>
        scope.failedRequests
      case SUCCESSFUL_REQUESTS =>
        scope.successfulRequests
      case REQUESTS_PER_SEC =>
        scope.requestsPerSec
    }

    // The wrapper records the target's numeric type so the threshold can be converted to Int, Long
    // or Double before Gatling sees it.
    sealed abstract class AssertionWrapper
    case class IntAssertion(a: AssertionWithPathAndTarget[Int]) extends AssertionWrapper
    case class LongAssertion(a: AssertionWithPathAndTarget[Long]) extends AssertionWrapper
    case class DoubleAssertion(a: AssertionWithPathAndTarget[Double]) extends AssertionWrapper

    val a: AssertionWrapper = genericAssertionWithPathAndTarget match {

      case timeMetric: AssertionWithPathAndTimeMetric => stat.maybeMetric match {
        case Some(metric) => metric match {
          case MIN          => IntAssertion(timeMetric.min)
          case MAX          => IntAssertion(timeMetric.max)
          case MEAN         => IntAssertion(timeMetric.mean)
          case STD_DEV      => IntAssertion(timeMetric.stdDev)
          case PERCENTILE(pct) =>
            // Fractional percentiles such as 99.9 pass; values outside 0..100 are rejected before
            // Gatling is called.
            if (!(pct >= 0 && pct <= 100))
              throw new GtLoadConfigException(s"Percentile argument must be between 0 and 100")
            IntAssertion(timeMetric.percentile(pct))
          case _           => throw new GtLoadConfigException(s"Illegal metric for ${stat.baseStat.displayName}: ${metric.displayName}")
        }
        case None =>
          throw new GtLoadConfigException(
            s"Missing metric for ${stat.baseStat.displayName}, one of: min, max, mean, stdDev, percentile")
      }

      case countMetric: AssertionWithPathAndCountMetric => stat.maybeMetric match {
        case Some(metric) => metric match {
          case COUNT        => LongAssertion(countMetric.count)
          case PERCENT      =>
            // The bound is checked against the threshold value, since a percentage of requests
            // cannot exceed 100.
            if (!(scaledThreshold.n >= 0 && scaledThreshold.n <= 100))
              throw new GtLoadConfigException(s"Comparison with percentage must be between 0 and 100")
            DoubleAssertion(countMetric.percent)
          case _            => throw new GtLoadConfigException(s"Illegal metric for ${stat.baseStat.displayName}: ${metric.displayName}")
        }
        case None =>
          throw new GtLoadConfigException(
            s"Missing metric for ${stat.baseStat.displayName}, one of: count, percent")
      }

      // The type argument is erased at runtime, so this case matches whatever the two cases above
      // did not, here the requests-per-second target, which takes no metric.
      case rpsMetric: AssertionWithPathAndTarget[Double] => stat.maybeMetric match {
        case None => DoubleAssertion(rpsMetric)
        case Some(metric) =>
          throw new GtLoadConfigException(
            s"Illegal metric for ${stat.baseStat.displayName}: ${metric.displayName}")
      }
    }

    // This is the place where the deferred target object is finally associated with the arguments to Gatling's condition-builder.
    a match {
      // Each threshold is converted to the numeric type its target expects, for example a time
      // bound of 1.5 sec reaches Gatling as 1500.
      case IntAssertion(a) => addConditionArg(a, op, scaledThreshold.n.toInt, invert)
      case LongAssertion(a) => addConditionArg(a, op, scaledThreshold.n.toLong, invert)
      case DoubleAssertion(a) => addConditionArg(a, op, scaledThreshold.n.toDouble, invert)
    }

  }

  // This is the call into Gatling's condition-builder
  private def addConditionArg[T](
                                 aWithPathAndTarget: AssertionWithPathAndTarget[T],
                                 op: RelOp,
                                 argVal: T,
                                 invert: Boolean)
  : io.gatling.commons.stats.assertion.Assertion = {

    // When invert is set the operator is mirrored, so "300 >= x" becomes x <= 300; when it is not
    // set, the operator passes through unchanged.
    val op2 = invert match {
      case false => op
      case true =>
        op match {
          case LT => GT
          case LTE => GTE
          case GT => LT
          case GTE => LTE
        }
    }

    op2 match {
      case GT => aWithPathAndTarget.gt(argVal)
      case GTE => aWithPathAndTarget.gte(argVal)
      case LT => aWithPathAndTarget.lt(argVal)
      case LTE => aWithPathAndTarget.lte(argVal)
      // Any operator other than the four comparisons is rejected and reported using the operator
      // as originally written.
      case _ => throw new GtLoadConfigException(s"Illegal operator: $op")
    }
  }
}
