/*
 * Pairs a feed's primary tag with an accent colour.
 */
package com.intellij.bro.simulations

import androidx.compose.ui.graphics.Color

internal data class ShortVideoFeed(
  val primaryTag: String,
  val accent: Color,
) {
  /**
   * Recomputed on each read, so a tag of music reads as #music.
   */
  val displayPrimaryTag: String
    get() = "#$primaryTag"
}
