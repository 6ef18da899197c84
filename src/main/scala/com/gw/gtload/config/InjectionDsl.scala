/*
 * Turns one plain-English workload step, such as "10 users per second during 2 minutes", into one
 * of the InjectionModel case classes. InjectionDsl builds on the standard token parsers with a
 * lexer of type StdLexicalFP and tries every open-model form before any closed-model form.
 * Numbers, rate units and durations are converted while parsing, so rates come out per second.
 * apply runs parseAll, which requires the whole input to be consumed, and turns a failed parse
 * into a GtLoadConfigException. Unknown unit words throw from inside the parser instead of letting
 * another form be tried.
 */
package com.gw.gtload.config

import java.util.concurrent.TimeUnit
import scala.concurrent.duration.{Duration, FiniteDuration}
import scala.util.parsing.combinator.lexical.StdLexical
import scala.util.parsing.combinator.syntactical.StandardTokenParsers

/**
 * Domain Specific Language for configuring the workload injection steps.
 */
object InjectionModel {

  trait GtInjectionStep
  trait GtOpenInjectionStep extends GtInjectionStep
  trait GtClosedInjectionStep extends GtInjectionStep

  // Open Injection Steps
  case class UserCountOpenInjectionStep(users: Int,
                                        duration: FiniteDuration,
                                        peak: Boolean = false) extends GtOpenInjectionStep
  /**
   * Both rates are per second; a constant rate stores the same value twice.
   */
  case class UserRateOpenInjectionStep(startRatePerSec: Double,
                                       endRatePerSec: Double,
                                       duration: FiniteDuration,
                                       randomized: Boolean) extends GtOpenInjectionStep
  /**
   * rateIncrement is signed: a "decrease" step gives a negative value. preArgs and postArgs keep
   * the clauses written before and after the command, in input order.
   */
  case class IncrementUserRateOpenInjectionStep(rateIncrement: Double,
                                                preArgs: List[GtIncrementArg],
                                                postArgs: List[GtIncrementArg]) extends GtOpenInjectionStep

  // Closed Injection Steps
  case class ConstantUsersClosedInjectionStep(count: Int,
                                              duration: FiniteDuration) extends GtClosedInjectionStep
  case class RampUsersClosedInjectionStep(startCount: Int,
                                          endCount: Int,
                                          duration: FiniteDuration) extends GtClosedInjectionStep
  case class IncrementUsersClosedInjectionStep(usersIncrement: Int,
                                               preArgs: List[GtIncrementArg],
                                               postArgs: List[GtIncrementArg]) extends GtClosedInjectionStep

  // Arguments for incremental steps
  trait GtIncrementArg
  case class GtIncArgCount(count: Int) extends GtIncrementArg
  /**
   * The number is kept as the raw literal text, not converted.
   */
  case class GtIncArgStartingFrom(numLiteral: String) extends GtIncrementArg
  case class GtIncArgRampDuration(duration: FiniteDuration) extends GtIncrementArg
  case class GtIncArgLevelDuration(duration: FiniteDuration) extends GtIncrementArg

}

object InjectionDsl extends StandardTokenParsers {

  import InjectionModel._

  override val lexical: StdLexical = new StdLexicalFP

  lexical.delimiters ++= Seq(".", ",")
  // Reserved words become keywords, so ident never matches them; unit words like "minutes" are
  // left out so that unit and user_rate_unit receive them as identifiers.
  lexical.reserved ++= Seq("nothing", "user", "users",
    "ramp", "ramps", "levels", "concurrent", "peak", "randomized", "increase", "decrease",
    "with", "and", "starting", "from", "to",
    "at", "by", "per",
    "for", "during", "over", "lasting",
    "once",
    "time", "times")

  /**
   * `|` keeps the first alternative that succeeds, so closed_step is tried only when every open
   * form fails.
   */
  lazy val step: Parser[GtInjectionStep] = open_step | closed_step

  lazy val open_step: Parser[GtOpenInjectionStep] =
    // increment/decrement user rate
    rep(inc_arg_clause) ~ inc_rate_cmd ~ rep(inc_arg_clause) ^^ {
      case preargs ~ cmd ~ postargs => IncrementUserRateOpenInjectionStep(cmd, preargs, postargs)
    } |
      // constant users per second/minute
      numericLit ~ user_rate_factor ~ during ~ duration ~ opt(randomized) ^^ {
        // "30 users per minute during 2 minutes" gives 30 * 1/60 = 0.5 as both start and end rate,
        // lasting 120 seconds.
        case n1 ~ urf ~ _ ~ d ~ r => UserRateOpenInjectionStep(n1.toDouble * urf, n1.toDouble * urf, d, r.getOrElse(false))
      } |
      // ramp users per second/minute
      opt(ramp_from) ~ user_range ~ user_rate_factor ~ during ~ duration ~ opt(randomized) ^^ {
        // "ramp from 1 to 10 users per second over 1 min" gives rates 1.0 to 10.0 over 60 seconds;
        // the ramp_from result is discarded.
        case _ ~ ur ~ urf ~ _ ~ d ~ r => UserRateOpenInjectionStep(ur._1 * urf, ur._2 * urf, d, r.getOrElse(false))
      } |
      // ramp to n users
      opt("ramp") ~ numericLit ~ users ~ during ~ duration ^^ {
        case _ ~ n ~ _ ~ _ ~ d => UserCountOpenInjectionStep(n.toInt, d)
      } |
      // peak to n users
      numericLit ~ "peak" ~ users ~ during ~ duration ^^ {
        case n ~ _ ~ _ ~ _ ~ d => UserCountOpenInjectionStep(n.toInt, d, peak = true)
      } |
      // n users at once
      numericLit <~ users <~ "at" <~ "once" ^^ {
        n => UserCountOpenInjectionStep(n.toInt, Duration.Zero)
      } |
      // n users
      numericLit <~ users ^^ {
        n => UserCountOpenInjectionStep(n.toInt, Duration.Zero)
      } |
      // do nothing
      "nothing" ~> during ~> duration ^^ {
        // Zero users over a duration works as a pause.
        case d => UserCountOpenInjectionStep(0, d)
      }

  lazy val closed_step: Parser[GtClosedInjectionStep] =
    // increment/decrement user count
    rep(inc_arg_clause) ~ inc_user_count_cmd ~ rep(inc_arg_clause) ^^ {
      case preargs ~ cmd ~ postargs => IncrementUsersClosedInjectionStep(cmd, preargs, postargs)
    } |
      // ramp concurrent users
      opt(ramp_from) ~ user_range ~ concurrent_users ~ during ~ duration ^^ {
        // toInt truncates, so "1.5 to 3 concurrent users" starts at 1.
        case _ ~ ur ~ _ ~ _ ~ d => RampUsersClosedInjectionStep(ur._1.toInt, ur._2.toInt, d)
      } |
      // constant concurrent users
      numericLit ~ concurrent_users ~ during ~ duration ^^ {
        case n ~ _ ~ _ ~ d => ConstantUsersClosedInjectionStep(n.toInt, d)
      }

  lazy val inc_rate_cmd: Parser[Double] =
    // The leading optional comma lets the command follow argument clauses, as in "3 times,
    // increase users per second by 2", which gives 1 * 1 * 2 = 2.0.
    opt(",") ~ inc_or_dec ~ inc_user_rate_factor ~ "by" ~ numericLit ^^ {
      case _ ~ inc ~ urf ~ _ ~ n => inc * urf * n.toDouble
    }

  lazy val inc_user_count_cmd: Parser[Int] =
    opt(",") ~ inc_or_dec ~ concurrent_users ~ "by" ~ numericLit ^^ {
      // "decrease concurrent users by 5" gives -1 * 5 = -5.
      case _ ~ inc  ~ _ ~ _ ~ n => inc * n.toInt
    }

  lazy val inc_or_dec: Parser[Int] =
    "increase" ^^^ 1 |
    "decrease" ^^^ -1

  lazy val inc_arg_clause: Parser[GtIncrementArg] =
    opt(",") ~> inc_arg

  lazy val inc_arg: Parser[GtIncrementArg] =
    // "for" is optional here and is also a during word; "for 3 times" gives a count of 3.
    opt("for") ~> numericLit <~ ("time" | "times") ^^ {
      case n => GtIncArgCount(n.toInt)
    } |
      opt(with_arg) ~ "starting" ~ "from" ~ numericLit ~ opt(users) ^^ {
        case _ ~ _ ~ _ ~ n ~ _ => GtIncArgStartingFrom(n)
      } |
      opt(with_arg) ~ "levels" ~ during ~ duration ^^ {
        case _ ~ _ ~ _ ~ d => GtIncArgLevelDuration(d)
      } |
      opt(with_arg) ~ "ramps" ~ during ~ duration ^^ {
        case _ ~ _ ~ _ ~ d => GtIncArgRampDuration(d)
      }

  lazy val ramp_from = "ramp" ~ opt("from") ^^^ ""

  lazy val with_arg = "with" | "and"

  lazy val during: Parser[String] = "during" | "for" | "over" | "lasting"

  lazy val duration: Parser[FiniteDuration] =
    // u.toNanos(1) is the number of nanoseconds in one unit, and the product is rounded to the
    // nearest nanosecond.
    numericLit ~ unit ^^ {
      // A fraction is kept, e.g. "1.5 minutes" gives 90 seconds.
      case n ~ u => Duration.fromNanos((n.toDouble * u.toNanos(1)).round)
    }

  /**
   * An unrecognised word throws at once instead of failing, so no other alternative is tried after
   * it.
   */
  lazy val unit: Parser[TimeUnit] = ident ^^ {
      case s if Seq("m", "min", "minute", "minutes").contains(s) => TimeUnit.MINUTES
      case s if Seq("s", "sec", "second", "seconds").contains(s) => TimeUnit.SECONDS
      case s if Seq("d", "day", "days").contains(s) => TimeUnit.DAYS
      case s if Seq("h", "hour", "hours").contains(s) => TimeUnit.HOURS
      case unknown => throw new GtLoadConfigException("Unknown unit: " + unknown)
  }

  lazy val users = "users" | "user"

  lazy val concurrent_users: Parser[String] = "concurrent" ~ users ^^^ "concurrent_users"

  lazy val user_range: Parser[(Double, Double)] =
    numericLit ~ "to" ~ numericLit ^^ {
      case n1 ~ _ ~ n2 => (n1.toDouble, n2.toDouble)
    }

  lazy val user_rate_factor: Parser[Double] =
    users ~> "per" ~> user_rate_unit ^^ {
      case TimeUnit.SECONDS => 1
      // A per-minute rate is scaled to per second, so 60 users per minute becomes 1.0.
      case TimeUnit.MINUTES => 1d/60d
    }

  /**
   * Only the singular forms are accepted; "per minutes" throws.
   */
  lazy val user_rate_unit: Parser[TimeUnit] = ident ^^ {
    case s if Seq("min", "minute").contains(s) => TimeUnit.MINUTES
    case s if Seq("sec", "second").contains(s) => TimeUnit.SECONDS
    case _ => throw new GtLoadConfigException("User injection rate must be 'per second' or 'per minute'")
  }

  /**
   * Only seconds can occur, because inc_user_rate_unit throws on anything else.
   */
  lazy val inc_user_rate_factor: Parser[Double] =
    users ~> "per" ~> inc_user_rate_unit ^^ {
      case TimeUnit.SECONDS => 1
    }

  lazy val inc_user_rate_unit: Parser[TimeUnit] = ident ^^ {
    case "sec" | "second" => TimeUnit.SECONDS
    case s: String => throw new GtLoadConfigException(s"User injection rate must be 'per second', not 'per $s'")
  }

  /**
   * When "randomized" is absent, callers read opt's None as false.
   */
  lazy val randomized: Parser[Boolean] = opt(",") ~ "randomized" ^^^ true

  def parseAll(s: String) = {
    import lexical.Scanner
    val tokens = new Scanner(s)
    // phrase fails unless every token is consumed.
    phrase(step)(tokens)
  }

  def apply(s: String): GtInjectionStep = {
    parseAll(s) match {
      case Success(ast, _) => ast
      case NoSuccess(_, next) =>
        // NoSuccess matches both failures and errors; next.pos.longString shows the input line
        // with a caret at the point where parsing stopped.
        throw new GtLoadConfigException("\nSyntax error on workload step:\n\n" +  next.pos.longString)

    }
  }
}
