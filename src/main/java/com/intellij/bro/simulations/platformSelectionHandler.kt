/*
 * Builds a platform-selection callback that passes the chosen platform to selectPlatform, along
 * with the captured feed, browser host and state holders.
 */
package com.intellij.bro.simulations

import androidx.compose.runtime.MutableState
import com.intellij.bro.utils.video.ShortVideoBrowserHost

private fun platformSelectionHandler(
  activeFeed: ShortVideoFeed,
  browserHost: ShortVideoBrowserHost,
  activePlatform: MutableState<ShortVideoPlatform>,
  playbackState: MutableState<ShortVideoPlaybackState>,
  requestedPageUrl: MutableState<String>,
): (ShortVideoPlatform) -> Unit {
  // The state holders are read and written when the callback runs, while activeFeed stays fixed at
  // creation.
  return { platform ->
    selectPlatform(
      activeFeed = activeFeed,
      browserHost = browserHost,
      activePlatform = activePlatform,
      playbackState = playbackState,
      requestedPageUrl = requestedPageUrl,
      platform = platform,
    )
  }
}
