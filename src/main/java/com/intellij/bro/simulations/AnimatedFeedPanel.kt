/*
 * Shows a full-size, always-expanded feed selector whose body is the active feed's content. Each
 * selector action (activate, toggle, add a custom URL, delete) goes to a helper that receives the
 * shared state holders. Those helpers write to the feed list, playback state, active platform and
 * requested page URL, which the panel and the content then read back.
 */
package com.intellij.bro.simulations

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.intellij.bro.utils.video.ShortVideoBrowserHost

/**
 * Every state parameter is a shared holder rather than a copy, so whatever the helpers write
 * becomes visible to the caller and to the content shown here.
 */
@Composable
internal fun AnimatedVisibilityScope.AnimatedFeedPanel(
  browserHost: ShortVideoBrowserHost,
  selectedFeeds: State<List<FeedEntry>>,
  feedEntries: MutableState<List<FeedEntry>>,
  playbackState: MutableState<ShortVideoPlaybackState>,
  activeFeed: ShortVideoFeed,
  activePlatform: MutableState<ShortVideoPlatform>,
  requestedPageUrl: MutableState<String>,
  areTagsExpanded: MutableState<Boolean>,
) {
  // The selector lists the feedEntries value and highlights playbackState's activeFeedIndex. Each
  // callback is remembered, so it is rebuilt only when browserHost changes, or also selectedFeeds
  // for toggle and delete.
  FeedSelectorPanel(
    selectedFeeds = feedEntries.value,
    isExpanded = true,
    activeFeedIndex = playbackState.value.activeFeedIndex,
    modifier = Modifier.fillMaxSize(),
    content = {
      ActiveFeedContent(
        activeFeed = activeFeed,
        browserHost = browserHost,
        activePlatform = activePlatform,
        playbackState = playbackState,
        requestedPageUrl = requestedPageUrl,
        areTagsExpanded = areTagsExpanded,
      )
    },
    trailingContent = null,
    onFeedSelected = remember(browserHost) {
      { index: Int ->
        activateEntry(browserHost, feedEntries, playbackState, activePlatform, requestedPageUrl, index)
      }
    },
    onToggleFeed = remember(selectedFeeds, browserHost) {
      { index: Int ->
        toggleEntrySelected(feedEntries, browserHost, selectedFeeds, playbackState, requestedPageUrl, activePlatform, index)
      }
    },
    onAddCustomUrl = remember(browserHost) {
      { url: String ->
        addCustomEntry(browserHost, feedEntries, playbackState, activePlatform, requestedPageUrl, url)
      }
    },
    onDeleteFeed = remember(selectedFeeds, browserHost) {
      { index: Int ->
        deleteEntry(feedEntries, browserHost, selectedFeeds, playbackState, requestedPageUrl, activePlatform, index)
      }
    },
  )
}
