package com.intellij.bro.simulations

import androidx.compose.ui.graphics.Color

/**
 * One cell of the pixel-grid renderer: its position and colour.
 */
internal data class RenderedCell(
    val px: Float,
    val py: Float,
    val color: Color,
)
