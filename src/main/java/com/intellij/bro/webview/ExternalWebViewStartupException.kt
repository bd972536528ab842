package com.intellij.bro.webview

/** A native browser view could not be created or started. */
class ExternalWebViewStartupException(
  val reason: ExternalWebViewUnavailableReason,
  message: String,
  cause: Throwable? = null,
) : RuntimeException(message, cause)
