/*
 * Wraps addCustomEntry as a (String) -> Unit. The browser host and the feed, playback, platform
 * and requested-URL holders are bound once, so callers only supply the entered text.
 */
package com.intellij.bro.simulations

import androidx.compose.runtime.MutableState
import com.intellij.bro.utils.video.ShortVideoBrowserHost

internal class AddCustomEntryCallback(
    private val browserHost: ShortVideoBrowserHost,
    private val feedEntries: MutableState<List<FeedEntry>>,
    private val playbackState: MutableState<ShortVideoPlaybackState>,
    private val activePlatform: MutableState<ShortVideoPlatform>,
    private val requestedPageUrl: MutableState<String>,
) : (String) -> Unit {
    /**
     * The incoming string is passed as platformOrUrl without any parsing here, so interpreting it
     * is left entirely to addCustomEntry.
     */
    override fun invoke(url: String) {
        addCustomEntry(
            browserHost = browserHost,
            feedEntries = feedEntries,
            playbackState = playbackState,
            activePlatform = activePlatform,
            requestedPageUrl = requestedPageUrl,
            platformOrUrl = url,
        )
    }
}
