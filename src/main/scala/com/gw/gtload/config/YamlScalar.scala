/*
 * Closed set of scalar value kinds, each wrapping one Scala or Joda-Time value; sealing lets
 * matches over them be checked for exhaustiveness.
 */
package com.gw.gtload.config

import com.github.nscala_time.time.Imports.DateTime

/**
	* YAML parsed scalar.
	*/
sealed abstract class YamlScalar

/**
 * toString returns the wrapped text unchanged, without quotes.
 */
case class YamlScalarString(value: String) extends YamlScalar { override def toString = value }
case class YamlScalarLong(value: Long) extends YamlScalar { override def toString = value.toString }
case class YamlScalarDouble(value: Double) extends YamlScalar { override def toString = value.toString }
case class YamlScalarBoolean(value: Boolean) extends YamlScalar { override def toString = value.toString }
case class YamlScalarDateTime(value: DateTime) extends YamlScalar { override def toString = value.toString }
