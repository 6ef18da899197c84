/*
 * Converts between moultingyaml nodes and the YamlScalar cases in both directions, so a config
 * value holding a single scalar can be read or written.
 */
package com.gw.gtload.config

import net.jcazevedo.moultingyaml._

/**
 * Defines conversions between [[YamlValue]] and [[YamlScalar]] values,
 * with YAML-specific extensions for dates and nan/infinity values.
 */
trait GtYamlFormats {
  implicit object ScalarYamlFormat extends YamlFormat[YamlScalar] {
    override def write(value: YamlScalar): YamlValue = value match {
      case YamlScalarString(str) =>
        YamlString(str)
      case YamlScalarLong(ysl) =>
        YamlNumber(ysl)
      case YamlScalarDouble(ysd) =>
        YamlNumber(ysd)
      case YamlScalarBoolean(bool) =>
        YamlBoolean(bool)
      case YamlScalarDateTime(dt) =>
        YamlDate(dt)
    }
    override def read(value: YamlValue): YamlScalar = value match {
      case YamlString(str) =>
        YamlScalarString(str)
      // Whole numbers that fit a Long become YamlScalarLong, so 42 stays integral while 1.5 falls
      // to the double case below.
      case num: YamlNumber if num.value.isValidLong =>
        YamlScalarLong(num.value.toLongExact)
      case YamlNumber(dec) =>
        YamlScalarDouble(dec.doubleValue)
      case YamlBoolean(bool) =>
        YamlScalarBoolean(bool)
      case YamlDate(date) =>
        YamlScalarDateTime(date)
      // Infinities and NaN come as their own YAML nodes rather than YamlNumber, so each maps to
      // its Double value here.
      case YamlNegativeInf =>
        YamlScalarDouble(Double.NegativeInfinity)
      case YamlPositiveInf =>
        YamlScalarDouble(Double.PositiveInfinity)
      case YamlNaN =>
        YamlScalarDouble(Double.NaN)
      // Null and any other node, such as a sequence or map, fails deserialization.
      case YamlNull =>
        deserializationError("value required")
      case x =>
        deserializationError("Unexpected value type: " + x.getClass)
    }
  }
}
