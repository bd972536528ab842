/*
 * Stands in for an external webview session when none can be created: display, navigation and
 * bounds calls do nothing, currentUrl returns null, and dispose only logs the stored reason's name
 * at debug level.
 */
package com.intellij.bro.webview

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 1)
class UnavailableExternalWebViewSession(
    private val reason: ExternalWebViewUnavailableReason,
) : ExternalWebViewSession, ExternalWebViewCurrentUrlProvider {
    override fun show(placement: ExternalWebViewPlacement) = Unit

    override fun hide() = Unit

    override fun loadUrl(url: String, forceReload: Boolean) = Unit

    override fun updateBounds(placement: ExternalWebViewPlacement) = Unit

    override fun currentUrl(): String? = null

    override fun dispose() {
        LOG.debug("Disposing unavailable external webview session: ${reason.name}")
    }
}
