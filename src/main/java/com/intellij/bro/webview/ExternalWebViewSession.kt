package com.intellij.bro.webview

/**
 * A native browser view shown over a part of the IDE window. Readiness and the current URL are
 * separate interfaces ([ExternalWebViewReadinessProbe], [ExternalWebViewCurrentUrlProvider]).
 */
interface ExternalWebViewSession {
  fun show(placement: ExternalWebViewPlacement)

  fun hide()

  fun loadUrl(url: String, forceReload: Boolean)

  fun updateBounds(placement: ExternalWebViewPlacement)

  fun dispose()
}
