/*
 * Extends the standard lexer so numeric literals may carry a decimal fraction, trying the
 * fractional form before the inherited tokens.
 */
package com.gw.gtload.config

import util.parsing.combinator.lexical.StdLexical

/**
	* Patched version of {{{StdLexical}}} to support floating point numeric literals.
	*/
class StdLexicalFP extends StdLexical {

	override def token: Parser[Token] = fpToken | super.token

	/**
	 * Example: "3.14" gives NumericLit("3.14"), "12." keeps "12.", and ".5" becomes "0.5".
	 */
	def fpToken: Parser[Token] = (rep1(digit) ~ optFraction ^^ { case intPart ~ fractPart => NumericLit(s"${intPart.mkString}${fractPart}") }
		| '.' ~> rep1(digit) ^^ { case fractPart => NumericLit(s"0.${fractPart.mkString}") }
	)

	def optFraction: Parser[String] =
		opt(fraction) ^^ {
			case None => ""
			case Some(digits) => s".${digits}"
		}

	def fraction: Parser[String] = '.' ~> rep(digit) ^^ { _.mkString }

}
