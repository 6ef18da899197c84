package com.gw.gtload.config

import com.gw.gtload.ITestAction
import com.gw.gtload.config.GtLoadYamlProtocol._
import com.typesafe.scalalogging.Logger
import net.jcazevedo.moultingyaml._
import org.apache.commons.text.StringSubstitutor
import org.apache.commons.text.io.StringSubstitutorReader
import org.slf4j.LoggerFactory
import org.springframework.core.io.{FileSystemResourceLoader, Resource}
import org.springframework.util.FileCopyUtils

import java.io.{IOException, InputStreamReader, UncheckedIOException}
import java.nio.charset.StandardCharsets.UTF_8
import scala.collection.mutable
import scala.concurrent.duration.{FiniteDuration, _}

object GtLoadConfig {
  val MAX_CONFIG_FILE_LENGTH = 65536
  /**
   * Accepts "20", "1." and ".5" but not a lone "."; spaces before the unit are optional, so "20ms"
   * matches. The fractional group is not used.
   */
  val DURATION_REGEX = """([0-9]+([.][0-9]*)?|[.][0-9]+)\s*([\p{Alpha}]+)""".r

  val logger = Logger(LoggerFactory.getLogger(getClass.getName))
  /**
   * Map of test action implementations, by name.
   */
  val testActions: mutable.Map[String, ITestAction] = mutable.Map()

  /**
   * Parses the supplied duration and converts it to a Scala duration.
   * @param s Duration string, e.g., "1 second", "20 ms", "1.5 hours".
   * @return a Scala `FiniteDuration` instance
   */
  def parseDuration(s: String): FiniteDuration = {
    s match {
      case DURATION_REGEX(numStr, _, units) => {
        // A value like "1." is padded to "1.0" before conversion.
        val doubleVal: Double = gtNumericStrToDouble(numStr)
        units match {
          // Unit names are case-sensitive, so "MS" or "Seconds" fall through to the unknown-unit
          // error. Fractions are kept, e.g. "1.5 hours" gives 90 minutes.
          case "ms" | "milliseconds" | "millisecond" => doubleVal.milliseconds
          case "s" | "sec" | "seconds" | "second" => doubleVal.seconds
          case "m" | "min" | "minutes" | "minute" => doubleVal.minutes
          case "h" | "hr" | "hours" | "hour" => doubleVal.hours
          case "d" | "day" | "days" =>doubleVal.days
          case _ => throw new GtLoadConfigException(s"Unknown time unit: $s")
        }
      }

      case _ => throw new GtLoadConfigException(s"Error parsing duration (expected number followed by time unit): $s")
    }
  }

  /**
   * Re-interprets the number string such that a trailing '.' can be parsed by Scala.
   * @param numStr floating point number string
   * @return double-precision floating point value
   */
  private def gtNumericStrToDouble(numStr: String): Double = {
    // Only a trailing dot is padded. A leading-dot form such as ".5" is passed through unchanged.
    val scalaNumStr = if (numStr.endsWith("."))
      numStr + "0"
    else
      numStr

    scalaNumStr.toDouble
  }

  /**
   * @param coll a sequence of strings
   * @return list of items that occurred multiple times in the input sequence
   */
  def findDuplicates(coll: Seq[String]): Seq[String] = coll.groupBy(identity).collect { case (x,ys) if ys.lengthCompare(1) > 0 => x }.toSeq

  /**
   * Tests whether a string is a simple identifier
   */
  def isIdentifier(s: String): Boolean = {
    // The whole string must match, so the empty string and names that start with a digit are
    // rejected.
    s.matches("""[_\p{Alpha}][_\p{Alnum}]*""")
  }

  /**
   * Loads a GtLoad config object from the specified URL, performing variable substitution using
   * the supplied transform function
   * @param path File path from which to load config
   * @param postProcess Function that is called after variable substitution. Default implementation
   *                    is no-op.
   */
  def fromURL(path: String, postProcess: String => String = (s) => s): GtLoad = {

    val loader = new FileSystemResourceLoader()
    val rsrc = loader.getResource(path)
    if (!rsrc.exists) {
      throw new GtLoadConfigException("Config file does not exist: " + path)
    } else if (rsrc.contentLength > MAX_CONFIG_FILE_LENGTH) {
      throw new GtLoadConfigException("Config file size too large (" + rsrc.contentLength + "): " + path)
    }

    // Variables are expanded before YAML parsing, so substituted values can change the YAML
    // structure.
    fromString(asStringWithSubstitutions(rsrc, postProcess))
  }

  /**
   * Loads the specified resource as a string and performs variable substitution.
   * @param resource spring resource
   * @param postProcess Function that is called after variable substitution. Default implementation
   *                    is no-op.
   * @return resource contents as a string
   */
  def asStringWithSubstitutions(resource: Resource, postProcess: String => String = (s) => s): String = {

    val reader = new InputStreamReader(resource.getInputStream, UTF_8)
    try {
      // An undefined variable raises an exception instead of leaving the ${...} text in place.
      val readerWithVarsExpanded = new StringSubstitutorReader(reader,
        StringSubstitutor.createInterpolator.setEnableUndefinedVariableException(true))

      try
        postProcess(FileCopyUtils.copyToString(readerWithVarsExpanded))

      finally
        readerWithVarsExpanded.close()
    }
    catch {
      // Only I/O failures are wrapped. Substitution errors propagate unchanged.
      case e: IOException =>
        throw new UncheckedIOException(e);
    }
    finally
      reader.close()
  }

  /**
   * Converts the list of key-value pairs represented in sequence `args` into a map of string to string pairs.
   * @param args option that may contain a sequence of key-value pairs
   * @return map of key-value pairs
   */
  def argsToMap(args: Option[Seq[GtKeyValuePair]]): mutable.Map[String, String] = {
    val m = mutable.Map[String, String]()

    if (args.isDefined) {
      // A later duplicate key overwrites an earlier one. None gives an empty map.
      args.get.foreach(kv => m.put(kv.key, kv.value.toString))
    }
    return m
  }

  /**
   * Parses the specified YAML string into a [[GtLoad]] instance
   * @param yaml YAML-formatted string
   * @return parsed gtLoad config object
   */
  def fromString(yaml: String): GtLoad = {
    try {
      yaml.parseYaml(false).convertTo[GtLoad]
    }
    catch {
      // Only deserialization errors are rewrapped with a field path. Everything else is rethrown
      // unchanged.
      case d: DeserializationException => throw wrapMoultingYamlException(d)
      case t: Throwable => throw t
    }
  }

  /**
   * Wraps an instance of [[DeserializationException]] in a [[GtLoadConfigException]].
   * @return [[GtLoadConfigException]] instance
   */
  def wrapMoultingYamlException(ex: DeserializationException): GtLoadConfigException = {
    // Field names List("a", "b") give the prefix "a.b: ". With no field names the message starts
    // with ": ".
    val fieldPath = ex.fieldNames.mkString(".")
    new GtLoadConfigException(s"${fieldPath}: ${ex.getMessage}", ex)
  }
}
