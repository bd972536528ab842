package com.intellij.bro.simulations

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color

/**
 * A projected face of the torus with its average depth and fill color.
 */
internal data class TorusFace(val screenPts: List<Offset>, val avgZ: Float, val color: Color)
