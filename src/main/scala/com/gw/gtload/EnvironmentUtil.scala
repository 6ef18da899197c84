/*
 * Reads optional environment variables, returning the caller's default when one is unset; each
 * overload parses by the type of its default.
 */
package com.gw.gtload

object EnvironmentUtil {
  /**
   * A set but unparsable value, such as "abc", throws NumberFormatException instead of falling
   * back.
   */
  def getEnvWithDefault(name: String, defaultValue: Double): Double =
    if (sys.env.contains(name)) sys.env(name).toDouble else defaultValue

  def getEnvWithDefault(name: String, defaultValue: Long): Long =
    if (sys.env.contains(name)) sys.env(name).toLong else defaultValue

  def getEnvWithDefault(name: String, defaultValue: Int): Int =
    if (sys.env.contains(name)) sys.env(name).toInt else defaultValue

  def getEnvWithDefault(name: String, defaultValue: String): String =
    if (sys.env.contains(name)) sys.env(name) else defaultValue
}
