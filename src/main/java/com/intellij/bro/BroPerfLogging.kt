/*
 * Gates performance log output on a persisted flag that defaults to false; info and warnings reach
 * the logger only while it is set.
 */
package com.intellij.bro

import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.diagnostic.Logger

internal const val BRO_PERF_STATS_KEY = "com.intellij.bro.perfStats"

internal fun isBroPerfStatsEnabled(): Boolean =
  PropertiesComponent.getInstance().getBoolean(BRO_PERF_STATS_KEY, false)

/**
 * The message is a lambda, so its string is built only when the flag is on.
 */
internal inline fun Logger.broPerfInfo(message: () -> String) {
  if (isBroPerfStatsEnabled()) {
    info(message())
  }
}

internal inline fun Logger.broPerfWarn(message: () -> String) {
  if (isBroPerfStatsEnabled()) {
    warn(message())
  }
}

internal fun Logger.broPerfWarn(message: String, throwable: Throwable) {
  if (isBroPerfStatsEnabled()) {
    warn(message, throwable)
  }
}
