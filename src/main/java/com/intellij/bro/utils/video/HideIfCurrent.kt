/*
 * Hides the controller only while commandGeneration is still the host's latest presentation
 * command.
 */
package com.intellij.bro.utils.video

internal fun hideIfCurrent(
  host: ExternalSessionShortVideoBrowserHost,
  commandGeneration: Int,
  ctrlToHide: ShortVideoWebSurfaceController,
) {
  if (host.presentationCommandGeneration.get() != commandGeneration) {
    return
  }
  ctrlToHide.hide()
}
