/*
 * Implements the short-video browser host purely by forwarding every property, method and the
 * composable Surface to one external-session host created with the instance. Nothing is cached or
 * altered here, so behaviour, state and call-order rules are whatever that delegate defines.
 */
package com.intellij.bro.utils.video

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Desktop host that forwards everything to the external browser session host.
 */
internal class DesktopShortVideoBrowserHost : ShortVideoBrowserHost {
    /**
     * Created once per instance and never replaced, so every call, even after dispose, reaches
     * this same object.
     */
    private val delegate: ShortVideoBrowserHost = ExternalSessionShortVideoBrowserHost()

    /**
     * Each getter reads the delegate on every access, so the value always reflects its current
     * state.
     */
    override val isShowing: Boolean
        get() = delegate.isShowing

    override val isReady: Boolean
        get() = delegate.isReady

    override val hasFailed: Boolean
        get() = delegate.hasFailed

    override val diagnostic: ShortVideoWebSurfaceDiagnostic?
        get() = delegate.diagnostic

    override fun loadUrl(
        url: String?,
        forceReload: Boolean,
        showLoadingState: Boolean,
    ) {
        delegate.loadUrl(url, forceReload, showLoadingState)
    }

    override fun currentUrl(): String? {
        return delegate.currentUrl()
    }

    override fun captureCurrentPageUrl(): String? {
        return delegate.captureCurrentPageUrl()
    }

    override fun resetFailure() {
        delegate.resetFailure()
    }

    override fun restart() {
        delegate.restart()
    }

    /**
     * Only forwards disposal; this wrapper holds no resources of its own.
     */
    override fun dispose() {
        delegate.dispose()
    }

    @Composable
    override fun Surface(
        accent: Color,
        showStatusPill: Boolean,
        shouldShowEmbeddedContent: Boolean,
        diagnostic: ShortVideoWebSurfaceDiagnostic?,
    ) {
        // Arguments pass through unchanged, including the diagnostic parameter, which need not
        // equal the diagnostic property.
        delegate.Surface(
            accent = accent,
            showStatusPill = showStatusPill,
            shouldShowEmbeddedContent = shouldShowEmbeddedContent,
            diagnostic = diagnostic,
        )
    }
}
