/*
 * Builds a no-argument callback that calls copyCurrentPageLink each time it runs, with the active
 * feed landing URL as the fallback target.
 */
package com.intellij.bro.simulations

import androidx.compose.runtime.MutableState
import com.intellij.bro.utils.video.ShortVideoBrowserHost

/**
 * The URL string is captured when the callback is built, so a later feed change needs a new
 * callback.
 */
private fun copyCurrentPageLinkAction(
  browserHost: ShortVideoBrowserHost,
  activeFeedLandingUrl: String,
  requestedPageUrl: MutableState<String>,
  showCopyLinkConfirmation: MutableState<Boolean>,
): () -> Unit {
  return {
    copyCurrentPageLink(
      browserHost = browserHost,
      fallbackTargetUrl = activeFeedLandingUrl,
      requestedPageUrl = requestedPageUrl,
      showCopyLinkConfirmation = showCopyLinkConfirmation,
    )
  }
}
