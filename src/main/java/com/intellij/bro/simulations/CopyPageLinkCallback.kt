/*
 * Turns copyCurrentPageLink into a no-argument action bound to one browser host, a fixed URL and
 * two state holders.
 */
package com.intellij.bro.simulations

import androidx.compose.runtime.MutableState
import com.intellij.bro.utils.video.ShortVideoBrowserHost

internal class CopyPageLinkCallback(
    private val browserHost: ShortVideoBrowserHost,
    private val targetUrl: String,
    private val requestedPageUrl: MutableState<String>,
    private val showCopyLinkConfirmation: MutableState<Boolean>,
) : () -> Unit {
    /**
     * The constructor's targetUrl becomes the fallback URL and is fixed when the instance is
     * built, so a different target needs a new instance.
     */
    override fun invoke() {
        copyCurrentPageLink(
            browserHost = browserHost,
            fallbackTargetUrl = targetUrl,
            requestedPageUrl = requestedPageUrl,
            showCopyLinkConfirmation = showCopyLinkConfirmation,
        )
    }
}
