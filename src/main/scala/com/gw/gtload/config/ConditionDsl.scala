/*
 * Parses assertion conditions written as text, such as a statistic compared with a numeric
 * threshold, into the case classes of ConditionModel. ConditionDsl tokenizes the input with a
 * lexer given extra delimiters for ".", parentheses and the comparison symbols. It then matches
 * either a single comparison or a range bounded on both sides. Unknown names and syntax errors
 * both surface from apply as GtLoadConfigException.
 */
package com.gw.gtload.config

import scala.util.parsing.combinator.lexical.StdLexical

object ConditionModel {
  trait Cond
  case class BinaryCond(stat: Stat, op: RelOp, threshold: Threshold) extends Cond
  /**
   * Range form with the statistic between two bounds, for example "100 < responseTime.mean < 500
   * ms".
   */
  case class TernaryCond(lhsThreshold: Threshold, lhsOp: RelOp, stat: Stat, rhsOp: RelOp, rhsThreshold: Threshold) extends Cond

  case class Stat(baseStat: BaseStat, maybeMetric: Option[Metric])

  sealed abstract class BaseStat(val displayName: String) extends Displayable
  case object RESPONSE_TIME extends BaseStat("responseTime")
  case object ALL_REQUESTS extends BaseStat("allRequests")
  case object FAILED_REQUESTS extends BaseStat("failedRequests")
  case object SUCCESSFUL_REQUESTS extends BaseStat("successfulRequests")
  case object REQUESTS_PER_SEC extends BaseStat("requestsPerSec")

  sealed abstract class Metric(val displayName: String) extends Displayable
  case object MIN extends Metric("min")
  case object MAX extends Metric("max")
  case object MEAN extends Metric("mean")
  case object STD_DEV extends Metric("stdDev")
  case object PERCENT extends Metric("percent")
  case object COUNT extends Metric("count")
  /**
   * The display name embeds the Double, so percentile(95) displays as "percentile(95.0)".
   */
  case class PERCENTILE(pct: Double) extends Metric(s"percentile($pct)")

  sealed abstract class RelOp(val displayName: String) extends Displayable
  case object LT extends RelOp("<")
  case object LTE extends RelOp("<=")
  case object GT extends RelOp(">")
  case object GTE extends RelOp(">=")

  /**
   * displayName keeps the numeral as typed plus the unit word, while n holds the parsed value.
   */
  case class Threshold(n: Double, unit: Option[TimeUnit], displayName: String) extends Displayable

  sealed abstract class TimeUnit(val displayName: String) extends Displayable
  case class MILLISECONDS(override val displayName: String) extends TimeUnit(displayName)
  case class SECONDS(override val displayName: String) extends TimeUnit(displayName)
  case class MINUTES(override val displayName: String) extends TimeUnit(displayName)
}

object ConditionDsl extends scala.util.parsing.combinator.syntactical.StandardTokenParsers {

  import com.gw.gtload.config.ConditionModel._

  override val lexical: StdLexical = new StdLexicalFP
  lexical.delimiters ++= Seq(".", "<", "<=", ">", ">=", "(", ")")

  /**
   * The binary form is tried first; input that starts with a number fails at the stat identifier
   * and falls back to the range form.
   */
  lazy val cond: Parser[Cond] =
    stat ~ relOp ~ threshold ^^ { case s ~ r ~ t => BinaryCond(s, r, t) } |
    threshold ~ relOp ~ stat ~ relOp ~ threshold ^^ { case lt ~ lop ~ s ~ rop ~ rt => TernaryCond(lt, lop, s, rop, rt) }

  lazy val stat: Parser[Stat] = baseStat ~ opt("." ~> metric) ^^ { case s ~ m => Stat(s, m) }

  /**
   * An unknown identifier throws instead of failing the parser, so no alternative is tried and the
   * exception escapes parseAll directly.
   */
  lazy val baseStat: Parser[BaseStat] = ident ^^ {
    case "responseTime" => RESPONSE_TIME
    case "allRequests" => ALL_REQUESTS
    case "failedRequests" => FAILED_REQUESTS
    case "successfulRequests" => SUCCESSFUL_REQUESTS
    case "requestsPerSec" => REQUESTS_PER_SEC
    case x => throw new GtLoadConfigException("Unknown stat: " + x)
  }

  /**
   * Only percentile takes a parenthesised argument; "min(5)" or a bare "percentile" reach the last
   * case and throw.
   */
  lazy val metric: Parser[Metric] = ident ~ opt("(" ~> numericLit <~ ")") ^^ {
    case "min" ~  None => MIN
    case "max" ~ None => MAX
    case "mean" ~ None => MEAN
    case "stdDev" ~ None => STD_DEV
    case "percent" ~ None => PERCENT
    case "count" ~ None => COUNT
    case "percentile" ~ Some(pct) => PERCENTILE(pct.toDouble)
    case x ~ arg => throw new GtLoadConfigException("Unknown metric: " + x)
  }

  /**
   * The lexer emits "<=" as one delimiter token, so the "<" branch does not swallow its first
   * character.
   */
  lazy val relOp: Parser[RelOp] =
    "<" ^^^ LT |
    "<=" ^^^ LTE |
    ">" ^^^ GT |
    ">=" ^^^ GTE

  /**
   * "2 sec" gives Threshold(2.0, Some(SECONDS("sec")), "2 sec"); "500" gives Threshold(500.0,
   * None, "500").
   */
  lazy val threshold: Parser[Threshold] = numericLit ~ opt(unit) ^^ { case n ~ u => Threshold(n.toDouble, u, n + (if (u.isDefined) " " + u.get.displayName else "")) }

  /**
   * "min" here means minutes, because this parser only runs after a number, never after a ".".
   */
  lazy val unit: Parser[TimeUnit] = ident ^^ {
    case "ms" => MILLISECONDS("ms")
    case "milliseconds" => MILLISECONDS("milliseconds")
    case "millisecond" => MILLISECONDS("millisecond")
    case "s" => SECONDS("s")
    case "sec" => SECONDS("sec")
    case "seconds" => SECONDS("seconds")
    case "second" => SECONDS("second")
    case "m" => MINUTES("m")
    case "min" => MINUTES("min")
    case "minutes" => MINUTES("minutes")
    case "minute" => MINUTES("minute")
    case x => throw new GtLoadConfigException("Unknown unit: " + x)
  }

  def parseAll(s: String): ParseResult[Cond] = {
    val tokens = new lexical.Scanner(s)
    // phrase requires every token to be consumed, so trailing text after a valid condition is a
    // failure.
    phrase(cond)(tokens)
  }

  def apply(s: String): Cond = {
    parseAll(s) match {
      case Success(ast, _) => ast
      // longString shows the offending input line with a caret under the failing position.
      case NoSuccess(_, next) => throw new GtLoadConfigException("\nSyntax error on assertion condition:\n\n" + next.pos.longString)
    }
  }
}
