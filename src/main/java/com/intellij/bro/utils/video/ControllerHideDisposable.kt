/*
 * When its effect is disposed, this bumps the host's presentation command generation and passes
 * that generation and the current controller to hideIfCurrent on the IO dispatcher.
 */
package com.intellij.bro.utils.video

import androidx.compose.runtime.DisposableEffectResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private class ControllerHideDisposable(
  private val host: ExternalSessionShortVideoBrowserHost,
  private val scope: CoroutineScope,
) : DisposableEffectResult {

  override fun dispose() {
    val controller = host.controller
    if (controller != null) {
      val commandGeneration = host.presentationCommandGeneration.incrementAndGet()
      scope.launch(Dispatchers.IO) {
        // Skipped if the host's controller changed in the meantime.
        if (host.controller === controller) {
          hideIfCurrent(host, commandGeneration, controller)
        }
      }
    }
  }
}
