/*
 * Adapts activateEntry to an (Int) -> Unit, so UI code can pass a feed index as a plain function
 * value while the browser host and the shared state holders stay captured in the instance.
 */
package com.intellij.bro.simulations

import androidx.compose.runtime.MutableState
import com.intellij.bro.utils.video.ShortVideoBrowserHost

internal class ActivateEntryCallback(
    private val browserHost: ShortVideoBrowserHost,
    private val feedEntries: MutableState<List<FeedEntry>>,
    private val playbackState: MutableState<ShortVideoPlaybackState>,
    private val activePlatform: MutableState<ShortVideoPlatform>,
    private val requestedPageUrl: MutableState<String>,
) : (Int) -> Unit {
    /**
     * Passes the holders themselves, not their values, so activateEntry works on whatever state
     * they hold when the call happens.
     */
    override fun invoke(index: Int) {
        activateEntry(
            browserHost = browserHost,
            feedEntries = feedEntries,
            playbackState = playbackState,
            activePlatform = activePlatform,
            requestedPageUrl = requestedPageUrl,
            index = index,
        )
    }
}
