/*
 * Checks metadata and returns every problem found as a message naming its gt_load field, instead
 * of stopping at the first one.
 */
package com.gw.gtload.config

import com.intuit.karate.StringUtils

import scala.jdk.CollectionConverters._
import scala.collection.mutable.ArrayBuffer

// metadata

case class GtMetadata(
                       version: String,
                       name: String,
                       kind: String,
                       description: Option[String],
                     ) extends Validatable {
  def validate: Seq[String] = {
    val errBuf = new ArrayBuffer[String]
    val supportedVersions = Set("v1")
    // Only "v1" is accepted, so any other version string, including an empty one, yields an error.
    if (!supportedVersions.contains(version)) {
      errBuf += s"gt_load.version: '$version' is not a valid version"
    }
    if (name.isEmpty) {
      errBuf += "gt_load.name: cannot be empty"
    }
    val supportedKinds = Set("datagen", "loadtest")
    if (!supportedKinds.contains(kind)) {
      // The allowed kinds are sorted alphabetically before joining, so the message text is the
      // same on every run.
      errBuf += s"gt_load.kind: '$kind' is not valid (must be one of: ${StringUtils.join(supportedKinds.toList.sorted.asJavaCollection, ",")})"
    }
    errBuf.toSeq
  }
}
