/*
 * On dispose, this replaces the panel's placement callback with a no-op and publishes a null
 * placement through the panel.
 */
package com.intellij.bro.utils.video

import androidx.compose.runtime.DisposableEffectResult
import com.intellij.bro.webview.EmbeddedExternalWebViewHostPanel

private class PanelPlacementDisposable(
  private val hostPanel: EmbeddedExternalWebViewHostPanel,
) : DisposableEffectResult {

  override fun dispose() {
    hostPanel.onPlacementChanged = {}
    hostPanel.publishPlacement(null)
  }
}
