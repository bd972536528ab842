/*
 * Builds a no-argument refresh callback that calls refreshPage with the captured active feed
 * landing URL as its target.
 */
package com.intellij.bro.simulations

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.intellij.bro.utils.video.ShortVideoBrowserHost

private fun refreshPageAction(
  activeFeedLandingUrl: String,
  browserHost: ShortVideoBrowserHost,
  refreshAnimationToken: MutableIntState,
  requestedPageUrl: MutableState<String>,
): () -> Unit {
  // Each run targets the same URL captured here, and passes the animation token and requested-URL
  // states through unchanged.
  return {
    refreshPage(
      targetUrl = activeFeedLandingUrl,
      browserHost = browserHost,
      refreshAnimationToken = refreshAnimationToken,
      requestedPageUrl = requestedPageUrl,
    )
  }
}
