/*
 * Builds a Gatling simulation from a GT-Load configuration file named by an environment variable,
 * turning it into scenarios, assertions and a Karate protocol. Everything runs in the constructor,
 * in order: require the location, create the reports folder, load the configuration, validate it,
 * then register it with setUp.
 */
package com.gw.gtload

import java.io.{BufferedWriter, FileWriter}
import java.nio.file.Paths

import com.gw.gtload.config.{GtLoad, GtLoadConfig}
import com.intuit.karate.gatling.PreDef.karateProtocol
import com.typesafe.scalalogging.StrictLogging
import io.gatling.core.Predef.Simulation
import org.springframework.util.FileCopyUtils

import scala.util.Using

class GtLoadSimulation extends Simulation with StrictLogging {
  protected val gtLoadConfigLoc: String = EnvironmentUtil.getEnvWithDefault(
    GtLoadSimulation.GTLOAD_CONFIG,
    null
  )
  // The null default lets an unset variable reach this check, stopping the run before any file is
  // read.
  if (gtLoadConfigLoc == null)
    throw new IllegalStateException(
      s"""Environment variable "${GtLoadSimulation.GTLOAD_CONFIG}" is not set. """
        + "A GT-Load configuration file is required to run the simulation."
    )
  logger.info("********************************************************************")
  logger.info("************************ GT-LOAD SIMULATION ************************")
  logger.info("********************************************************************")
  logger.info(s"GtLoadConfig: ${gtLoadConfigLoc}")
  logger.info("********************************************************************")
  logger.info("")

  /**
   * Must stay above gtLoadConfig: savePostProcessedYaml reads save during loading, and a later val
   * would still be null then.
   */
  val save = Paths.get("reports", "gatling", "parameters.yaml").toFile
  save.getParentFile.mkdirs()

  // Writes the post-processed configuration next to the reports and passes it on unchanged
  private def savePostProcessedYaml(yaml: String): String = {
    // Overwrites any earlier file; .get rethrows a write failure rather than leaving it in a
    // Failure.
    Using(new BufferedWriter(new FileWriter(save, false))) { out =>
      FileCopyUtils.copy(yaml, out)
    }.get
    yaml
  }

  protected val gtLoadConfig: GtLoad =
    GtLoadConfig.fromURL(gtLoadConfigLoc, savePostProcessedYaml)

  private val validationErrors: Seq[String] = gtLoadConfig.validate

  if (validationErrors.nonEmpty) {
    logger.error(s"Errors in $gtLoadConfigLoc:")
    validationErrors.foreach(logger.error(_))
    // Ends the JVM with status 1 after logging every error, so no scenario is built from an
    // invalid configuration.
    System.exit(1)
  }

  protected val protocol = karateProtocol()
  // Set on the same instance that is later passed to protocols.
  protocol.nameResolver = gtLoadConfig.buildNameResolver
  setUp(
    gtLoadConfig
      .buildScenarios(this)
  ).assertions(
    gtLoadConfig
      .buildAssertions()
  ).protocols(protocol)
}

object GtLoadSimulation {
  protected val GTLOAD_CONFIG = "GTLOAD_CONFIG"
}
