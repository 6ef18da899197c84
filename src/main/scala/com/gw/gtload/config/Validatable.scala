/*
 * Declares a self-check that returns an immutable sequence of strings.
 */
package com.gw.gtload.config

import scala.collection.immutable.Seq

trait Validatable {
	def validate: Seq[String]
}
