/*
 * Exposes toggleEntrySelected as an (Int) -> Unit so the feed list can pass just an entry index.
 * It takes the same six dependencies, in the same order, as DeleteEntryCallback.
 */
package com.intellij.bro.simulations

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.intellij.bro.utils.video.ShortVideoBrowserHost

/**
 * As in DeleteEntryCallback, selectedFeeds is only a State here, while the feed list, playback,
 * requested-URL and platform holders are mutable.
 */
internal class ToggleEntrySelectedCallback(
    private val feedEntries: MutableState<List<FeedEntry>>,
    private val browserHost: ShortVideoBrowserHost,
    private val selectedFeeds: State<List<FeedEntry>>,
    private val playbackState: MutableState<ShortVideoPlaybackState>,
    private val requestedPageUrl: MutableState<String>,
    private val activePlatform: MutableState<ShortVideoPlatform>,
) : (Int) -> Unit {
    /**
     * Forwards the index as given, with no bounds check in this class.
     */
    override fun invoke(index: Int) {
        toggleEntrySelected(
            feedEntries = feedEntries,
            browserHost = browserHost,
            selectedFeeds = selectedFeeds,
            playbackState = playbackState,
            requestedPageUrl = requestedPageUrl,
            activePlatform = activePlatform,
            index = index,
        )
    }
}
