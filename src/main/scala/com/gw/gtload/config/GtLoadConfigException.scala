/*
 * Runtime exception for config errors; without a message it uses the cause's toString, otherwise
 * null.
 */
package com.gw.gtload.config

class GtLoadConfigException(message: String = null, cause: Throwable = null) extends
  RuntimeException(GtLoadConfigException.defaultMessage(message, cause), cause)

object GtLoadConfigException {

  def defaultMessage(message: String, cause: Throwable): String =
    if (message != null) message
    else if (cause != null) cause.toString()
    else null

}
