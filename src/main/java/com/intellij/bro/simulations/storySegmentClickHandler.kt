/*
 * Builds a callback that turns a clicked story segment index into an onStorySegmentClick call,
 * passing the captured browser host and state holders.
 */
package com.intellij.bro.simulations

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.intellij.bro.utils.video.ShortVideoBrowserHost

internal fun storySegmentClickHandler(
  browserHost: ShortVideoBrowserHost,
  selectedFeeds: State<List<FeedEntry>>,
  playbackState: MutableState<ShortVideoPlaybackState>,
  activePlatform: MutableState<ShortVideoPlatform>,
  requestedPageUrl: MutableState<String>,
): (Int) -> Unit {
  // selectedFeeds is a State, so the feed list is read when the click happens, not when the
  // handler is built; the index is passed on unchecked.
  return { index ->
    onStorySegmentClick(
      browserHost = browserHost,
      selectedFeeds = selectedFeeds,
      playbackState = playbackState,
      activePlatform = activePlatform,
      requestedPageUrl = requestedPageUrl,
      index = index,
    )
  }
}
