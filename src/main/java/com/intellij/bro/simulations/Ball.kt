package com.intellij.bro.simulations

import androidx.compose.ui.geometry.Offset

internal class Ball(
  var pos: Offset,
  var vel: Offset,
  var size: BallSize = BallSize.NORMAL,
) {
  /** Radius in pixels relative to canvas width. */
  fun radius(canvasWidth: Float): Float {
    // Sizes scale with canvas width relative to 1000px, so a width of 500 gives a NORMAL radius of
    // 4.
    val scale = canvasWidth / 1000f
    return when (size) {
      BallSize.NORMAL -> 8f * scale
      BallSize.BIG -> 16f * scale
      BallSize.SMALL -> 4f * scale
    }
  }

  /** Speed in pixels/sec relative to available vertical space. */
  fun speed(availableHeight: Float): Float {
    // A NORMAL ball's speed spans about 37.3 (height 100) to 560 (height 1500 or more).
    val clamped = availableHeight.coerceIn(100f, 1500f)
    val factor = clamped / 1500f
    return (if (size == BallSize.SMALL) 672f else 560f) * factor
  }
}
