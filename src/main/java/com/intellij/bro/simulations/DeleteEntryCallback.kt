/*
 * Binds deleteEntry to its state as an (Int) -> Unit that takes only the index of the entry to
 * remove.
 */
package com.intellij.bro.simulations

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.intellij.bro.utils.video.ShortVideoBrowserHost

/**
 * selectedFeeds is typed here as a read-only State, unlike the feed list, playback, requested-URL
 * and platform holders, which are MutableState.
 */
internal class DeleteEntryCallback(
    private val feedEntries: MutableState<List<FeedEntry>>,
    private val browserHost: ShortVideoBrowserHost,
    private val selectedFeeds: State<List<FeedEntry>>,
    private val playbackState: MutableState<ShortVideoPlaybackState>,
    private val requestedPageUrl: MutableState<String>,
    private val activePlatform: MutableState<ShortVideoPlatform>,
) : (Int) -> Unit {
    /**
     * Forwards the index unchecked, so any range handling is left to deleteEntry.
     */
    override fun invoke(index: Int) {
        deleteEntry(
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
