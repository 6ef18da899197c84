package com.gw.gtload.config

import scala.collection.mutable.ArrayBuffer

/**
 * Data bean representing a key: value pair
 *
 * @param key key
 * @param value value (as scalar)
 */
case class GtKeyValuePair(
  key: String,
  value: YamlScalar
) extends Validatable {
  /**
   * Only the key is checked; the value is never validated here. An empty result means valid.
   */
  override def validate: Seq[String] = {
    val errBuf = ArrayBuffer[String]()

    if (key.isEmpty) errBuf += s"key: cannot be empty"

    errBuf.toSeq
  }
}
