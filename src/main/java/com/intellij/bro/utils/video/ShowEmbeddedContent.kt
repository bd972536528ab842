package com.intellij.bro.utils.video

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import com.intellij.bro.isBroPerfStatsEnabled
import com.intellij.bro.webview.EmbeddedExternalWebViewHostPanel
import com.intellij.bro.webview.ExternalWebViewPlacement
import com.intellij.bro.webview.ExternalWebViewPlatform
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlin.time.Duration.Companion.milliseconds

/** Shows the controller's view at the current placement when embedded content may be presented, otherwise hides it. */
internal suspend fun showEmbeddedContent(
  ctrl: ShortVideoWebSurfaceController?,
  shouldShowEmbeddedContent: Boolean,
  host: ExternalSessionShortVideoBrowserHost,
  hostPanel: EmbeddedExternalWebViewHostPanel,
  placementState: MutableState<ExternalWebViewPlacement?>,
) {
  val currentPlacement = placementState.value
  if (ctrl == null || ctrl.hasFailed || currentPlacement == null || !shouldShowEmbeddedContent) {
    // Bumping the generation first makes any pending show with an older generation skip.
    val commandGeneration = host.presentationCommandGeneration.incrementAndGet()
    if (isBroPerfStatsEnabled()) {
      HOST_LOG.info("Embedded browser host issuing hide(): controllerPresent=${ctrl != null}, hasFailed=${ctrl?.hasFailed}, shouldShowEmbeddedContent=$shouldShowEmbeddedContent, placement=$currentPlacement")
    }
    if (ctrl != null) {
      withContext(Dispatchers.IO) {
        // Skip if a newer show/hide command has been issued meanwhile.
        if (host.presentationCommandGeneration.get() == commandGeneration) {
          ctrl.hide()
        }
      }
    }
    return
  }
  // Taken before the waits below, so any command issued during them makes this show skip.
  val commandGeneration = host.presentationCommandGeneration.incrementAndGet()
  val placement = if (host.platform == ExternalWebViewPlatform.WINDOWS) {
    if (ctrl.isShowingExternalView) {
      // Give the external view a short settle time before showing it.
      delay(48.milliseconds)
    } else {
      // Wait a frame and a settle window, then republish the host panel's placement.
      withFrameNanos {}
      delay(100.milliseconds)
      hostPanel.publishPlacement()
    }
    // Prefer the freshest placement: state updated during the waits, then the panel's snapshot,
    // then the value read on entry.
    placementState.value ?: hostPanel.currentPlacementSnapshot() ?: currentPlacement
  } else {
    currentPlacement
  }
  if (isBroPerfStatsEnabled()) {
    HOST_LOG.info("Embedded browser host issuing show() with placement=$placement")
  }
  withContext(Dispatchers.IO) {
    // Skip if a newer show/hide command has been issued meanwhile.
    if (host.presentationCommandGeneration.get() == commandGeneration) {
      ctrl.show(placement)
    }
  }
}
