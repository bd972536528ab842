package com.intellij.bro.webview

sealed class WebView2ProbeParseResult {
  data class Success(val probe: WebView2DomProbe) : WebView2ProbeParseResult()

  /** ExecuteScript returned null. */
  object NullResult : WebView2ProbeParseResult()

  /** The raw script result was not a valid probe; [reason] tells why. */
  data class Malformed(val raw: String, val reason: String) : WebView2ProbeParseResult()

  /**
   * One-line log text per outcome; malformed results include the raw script output.
   */
  fun describe(): String =
    when (this) {
      is Success -> probe.toLogString()
      NullResult -> "ExecuteScript returned null"
      is Malformed -> "Malformed probe JSON ($reason): $raw"
    }

  /**
   * Capture a preview unless a parsed probe shows content.
   */
  fun shouldCapturePreview(): Boolean =
    when (this) {
      is Success -> probe.looksBlank()
      NullResult -> true
      is Malformed -> true
    }
}
