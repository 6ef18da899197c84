/*
 * Validates an exec section by gathering every error message, duplicate scenario IDs first, then
 * each scenario's and assertion's own errors, rather than stopping at the first.
 */
package com.gw.gtload.config

import scala.collection.mutable.ArrayBuffer

/**
 * Data bean representing "exec" element
 *
 * @param scenarios scenarios
 * @param assertions assertions
 */
case class GtExec(
  scenarios: Seq[GtScenario],
  assertions: Seq[Assertion]
) extends Validatable {
  override def validate: Seq[String] = {
    val errBuf = ArrayBuffer[String]()

    val dupScenarioIds = GtLoadConfig.findDuplicates(scenarios.map(_.id))
    if (dupScenarioIds.nonEmpty) errBuf += s"gt_exec: duplicate scenario ID(s): ${dupScenarioIds.mkString(",")}"

    // Child messages follow the duplicate-ID message, in scenario order, then assertion order.
    errBuf ++= scenarios.flatMap(_.validate)
    errBuf ++= assertions.flatMap(_.validate)

    errBuf.toSeq
  }
}
