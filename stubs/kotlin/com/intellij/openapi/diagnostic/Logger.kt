// Stand-in for the IntelliJ Platform's Logger: writes to stderr.
package com.intellij.openapi.diagnostic

class Logger private constructor(private val category: String) {
  /**
   * Discarded here; the platform logs these when debug is enabled for the category.
   */
  fun debug(message: String) = Unit

  fun debug(message: String, t: Throwable?) = Unit

  fun info(message: String) = log("INFO", message, null)

  fun warn(message: String) = log("WARN", message, null)

  fun warn(message: String, t: Throwable?) = log("WARN", message, t)

  fun error(message: String, t: Throwable?) = log("ERROR", message, t)

  private fun log(level: String, message: String, t: Throwable?) {
    System.err.println("$level - $category - $message")
    t?.printStackTrace()
  }

  companion object {
    @JvmStatic
    fun getInstance(category: String): Logger = Logger(category)

    @JvmStatic
    fun getInstance(cls: Class<*>): Logger = Logger("#" + cls.name)
  }
}
