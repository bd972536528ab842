package com.intellij.bro.simulations

import androidx.compose.runtime.DisposableEffectResult
import com.intellij.bro.utils.video.ShortVideoBrowserHost

// Stores the browser's current page URL in the session when the effect leaves composition.
class SessionDisposer(
  private val sessionState: ShortVideoFeedSessionState?,
  private val browserHost: ShortVideoBrowserHost?,
) : DisposableEffectResult {
  override fun dispose() {
    // A null browserHost passes a null URL. A null sessionState skips reading the browser.
    sessionState?.captureLastPageUrl(browserHost?.captureCurrentPageUrl())
  }
}
