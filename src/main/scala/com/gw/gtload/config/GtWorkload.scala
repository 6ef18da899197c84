/*
 * Checks a workload that describes its users in one of two exclusive modes: a list of injection
 * steps, or a user count with a duration and optional ramp-up and ramp-down. validate gathers
 * every broken rule as a message prefixed with the workload id and returns them all together.
 * Duration strings are matched against a pattern shared from GtLoadConfig.
 */
package com.gw.gtload.config

import scala.collection.mutable.ArrayBuffer

// gt_workloads

case class GtWorkload(
                       id: String,
                       // user injection steps mode
                       steps: Option[Seq[String]],
                       // or, simplified mode
                       users: Option[Int],
                       duration: Option[String],
                       ramp_up: Option[String],
                       ramp_down: Option[String],
                     ) extends Validatable {
  def validate: Seq[String] = {
    val errBuf = new ArrayBuffer[String]
    if (id.isEmpty) {
      errBuf += s"gt_workloads['$id'].id: cannot be empty"
    }
    if (!GtLoadConfig.isIdentifier(id)) {
      errBuf += s"gt_workloads['$id'].id: '$id' is not a valid id (must start with letter or underscore, followed by zero or more letters, digits, or underscores)"
    }
    // Having neither steps nor users means no mode was chosen; a duration on its own does not
    // count as one.
    if (steps.isEmpty && users.isEmpty) {
      errBuf += s"gt_workloads['$id']: either steps must be defined, or users and duration."
    } else if (steps.isDefined) {
      if (users.isDefined) {
        errBuf += s"gt_workloads['$id'].users: not allowed if workload has user injection steps"
      }
      if (duration.isDefined) {
        errBuf += s"gt_workloads['$id'].duration: not allowed if workload has user injection steps"
      }
      if (ramp_up.isDefined) {
        errBuf += s"gt_workloads['$id'].ramp_up: not allowed if workload has user injection steps"
      }
      if (ramp_down.isDefined) {
        errBuf += s"gt_workloads['$id'].ramp_down: not allowed if workload has user injection steps"
      }
      if (steps.get.isEmpty) {
        errBuf += s"gt_workloads['$id'].steps: must have at least one user injection step"
      }
    } else {
      // This branch is reached only when steps is absent and users is present, so get cannot fail
      // here; zero users passes, while -1 fails.
      if (users.get < 0) {
        errBuf += s"gt_workloads['$id'].users: must be >= 0"
      }
      if (duration.isDefined) {
        if (!GtLoadConfig.DURATION_REGEX.matches(duration.get)) {
          errBuf += s"gt_workloads['$id'].duration: syntax error (expected number followed by time unit)"
        }
      } else {
        errBuf += s"gt_workloads['$id'].duration: duration is required if users is defined"
      }
      if (ramp_up.isDefined) {
        if (!GtLoadConfig.DURATION_REGEX.matches(ramp_up.get)) {
          errBuf += s"gt_workloads['$id'].ramp_up: syntax error (expected number followed by time unit)"
        }
      }
      if (ramp_down.isDefined) {
        if (!GtLoadConfig.DURATION_REGEX.matches(ramp_down.get)) {
          errBuf += s"gt_workloads['$id'].ramp_down: syntax error (expected number followed by time unit)"
        }
      }
    }
    // An empty result means no rule was broken.
    errBuf.toSeq
  }
}
