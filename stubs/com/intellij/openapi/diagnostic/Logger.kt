// Stand-in for the host's logger, writing through java.util.logging.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

class Logger private constructor(private val logger: java.util.logging.Logger) {
  val isDebugEnabled: Boolean
    get() = logger.isLoggable(Level.FINE)

  fun debug(message: String) = logger.fine(message)

  fun info(message: String) = logger.info(message)

  companion object {
    // Named by the bare class name; the platform's getInstance(Class) prefixes the category with
    // #.
    fun getInstance(cls: Class<*>) = Logger(java.util.logging.Logger.getLogger(cls.name))
  }
}

inline fun Logger.debug(message: () -> String) {
  if (isDebugEnabled) debug(message())
}
