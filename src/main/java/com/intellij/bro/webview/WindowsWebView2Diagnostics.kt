/*
 * Parses the text returned by a page probe script into a typed result, and turns integer
 * process-failure codes into names. Blank input or the literal null gives NullResult. Any other
 * text is parsed into a key map and read through private accessors that fall back to defaults. Any
 * throw becomes Malformed, so callers never see a throw.
 */
package com.intellij.bro.webview

internal object WindowsWebView2Diagnostics {
  fun parseProbeResult(rawResult: String?): WebView2ProbeParseResult {
    val normalized = rawResult?.trim().orEmpty()
    if (normalized.isEmpty() || normalized == "null") return WebView2ProbeParseResult.NullResult

    return try {
      // Arguments are positional, so their order must match the WebView2DomProbe constructor.
      val json = TinyJsonParser(normalized).parseObject()
      WebView2ProbeParseResult.Success(
        WebView2DomProbe(
          json.string("href"),
          json.string("readyState"),
          json.string("title"),
          json.string("visibilityState"),
          json.int("windowInnerWidth"),
          json.int("windowInnerHeight"),
          json.int("visualViewportWidth"),
          json.int("visualViewportHeight"),
          json.double("devicePixelRatio"),
          json.boolean("bodyPresent"),
          json.int("bodyInnerTextLength"),
          json.int("bodyChildElementCount"),
          json.int("outerHtmlLength"),
          json.string("bodyBackgroundColor"),
          json.string("bodyDisplay"),
          json.string("bodyVisibility"),
          json.string("bodyOpacity"),
          json.string("documentDisplay"),
          json.string("documentVisibility"),
          json.string("documentOpacity"),
          json.string("appRootRect"),
          json.string("mainRect"),
          json.boolean("hasTikTokAppRoot"),
          json.boolean("hasTikTokMain"),
          json.boolean("hasTikTokFeedVideo"),
          json.boolean("hasTikTokVideoElement"),
          json.int("videoReadyState"),
          json.nullableBoolean("videoPaused"),
          json.string("videoCurrentSrc"),
          json.string("centerElementTag"),
          json.string("probeError"),
        )
      )
    }
    catch (throwable: Throwable) {
      // Throwable is caught rather than only Exception, so errors also map to Malformed. If a
      // throwable has no message, its class name is used.
      WebView2ProbeParseResult.Malformed(
        normalized,
        throwable.message ?: throwable.javaClass.simpleName,
      )
    }
  }

  /**
   * Codes not listed here do not fail: for example, 12 gives UNKNOWN(12).
   */
  fun describeProcessFailedKind(kind: Int): String {
    return when (kind) {
      0 -> "BROWSER_PROCESS_EXITED"
      1 -> "RENDER_PROCESS_EXITED"
      2 -> "RENDER_PROCESS_UNRESPONSIVE"
      3 -> "FRAME_RENDER_PROCESS_EXITED"
      4 -> "UTILITY_PROCESS_EXITED"
      5 -> "SANDBOX_HELPER_PROCESS_EXITED"
      6 -> "GPU_PROCESS_EXITED"
      7 -> "PPAPI_PLUGIN_PROCESS_EXITED"
      8 -> "PPAPI_BROKER_PROCESS_EXITED"
      9 -> "UNKNOWN_PROCESS_EXITED"
      else -> "UNKNOWN($kind)"
    }
  }

  /**
   * As with kinds, unlisted values fall back: -1 gives UNKNOWN(-1).
   */
  fun describeProcessFailedReason(reason: Int): String {
    return when (reason) {
      0 -> "UNEXPECTED"
      1 -> "UNRESPONSIVE"
      2 -> "TERMINATED"
      3 -> "CRASHED"
      4 -> "LAUNCH_FAILED"
      5 -> "OUT_OF_MEMORY"
      6 -> "PROFILE_DELETED"
      else -> "UNKNOWN($reason)"
    }
  }

  private fun Map<String, Any?>.string(key: String): String? = this[key] as? String

  /**
   * A number counts as true when its integer part is non-zero, so 0.5 gives false. Absent keys and
   * strings give false.
   */
  private fun Map<String, Any?>.boolean(key: String): Boolean = when (val value = this[key]) {
    is Boolean -> value
    is Number -> value.toInt() != 0
    else -> false
  }

  /**
   * Anything that is neither a Boolean nor a Number gives null, so a missing value stays distinct
   * from false.
   */
  private fun Map<String, Any?>.nullableBoolean(key: String): Boolean? = when (val value = this[key]) {
    is Boolean -> value
    is Number -> value.toInt() != 0
    else -> null
  }

  /**
   * Fractions are truncated and negatives clamped: -3 gives 0 and 7.9 gives 7. Missing values give
   * 0.
   */
  private fun Map<String, Any?>.int(key: String): Int = (this[key] as? Number)?.toInt()?.coerceAtLeast(0) ?: 0

  /**
   * Unlike int, negatives are not clamped here.
   */
  private fun Map<String, Any?>.double(key: String): Double = (this[key] as? Number)?.toDouble() ?: 0.0
}
