package com.intellij.bro.toolwindow

import androidx.compose.runtime.DisposableEffectResult
import com.intellij.bro.simulations.ShortVideoFeedSessionService
import com.intellij.bro.utils.video.DesktopShortVideoBrowserHost

/** Composition-owned teardown: captures the last page URL, then disposes the browser host. */
internal class SimulationDisplayDisposable(
  private val shortVideoSessionState: ShortVideoFeedSessionService,
  private val browserHost: DesktopShortVideoBrowserHost,
) : DisposableEffectResult {
  override fun dispose() {
    // Capture must run before dispose(), while the host can still report its current page URL.
    shortVideoSessionState.captureLastPageUrl(browserHost.captureCurrentPageUrl())
    browserHost.dispose()
  }
}
