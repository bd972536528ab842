/*
 * Packages refreshPage as a no-argument action bound to a fixed target URL, the browser host, the
 * refresh animation token and the requested-URL holder.
 */
package com.intellij.bro.simulations

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.intellij.bro.utils.video.ShortVideoBrowserHost

internal class RefreshPageCallback(
    private val targetUrl: String,
    private val browserHost: ShortVideoBrowserHost,
    private val refreshAnimationToken: MutableIntState,
    private val requestedPageUrl: MutableState<String>,
) : () -> Unit {
    /**
     * targetUrl is fixed at construction, but the two holders are passed as live state, so each
     * call works on their current values.
     */
    override fun invoke() {
        refreshPage(
            targetUrl = targetUrl,
            browserHost = browserHost,
            refreshAnimationToken = refreshAnimationToken,
            requestedPageUrl = requestedPageUrl,
        )
    }
}
