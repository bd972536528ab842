/*
 * Holds separate animatables for one bar's height, color, opacity and horizontal shift, starting
 * at the given height, defaultColor, full opacity and no shift, plus a non-animated isFinalized
 * flag.
 */
package com.intellij.bro.simulations

import androidx.compose.animation.Animatable
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.AnimationVector4D
import androidx.compose.ui.graphics.Color

/** Animated state for a single bar. */
internal class BarState(initialValue: Float, val defaultColor: Color) {
  val height = Animatable(initialValue)
  val color = Animatable(defaultColor)
  val alpha = Animatable(1f)       // 1 = opaque
  val xOffset = Animatable(0f)     // 0 = normal
  var isFinalized = false
}
