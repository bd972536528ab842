/*
 * Builds a platform-selection callback whose body matches platformSelectionHandler: the chosen
 * platform goes to selectPlatform along with the captured feed, browser host and state holders.
 */
package com.intellij.bro.simulations

import androidx.compose.runtime.MutableState
import com.intellij.bro.utils.video.ShortVideoBrowserHost

private fun secondaryPlatformSelectionHandler(
  activeFeed: ShortVideoFeed,
  browserHost: ShortVideoBrowserHost,
  activePlatform: MutableState<ShortVideoPlatform>,
  playbackState: MutableState<ShortVideoPlaybackState>,
  requestedPageUrl: MutableState<String>,
): (ShortVideoPlatform) -> Unit {
  // activeFeed is fixed when this callback is built, so a feed change needs a new handler.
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
