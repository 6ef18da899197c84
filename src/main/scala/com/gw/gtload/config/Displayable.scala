/*
 * Declares a single abstract member giving a name to display.
 */
package com.gw.gtload.config

trait Displayable {
  def displayName: String
}
