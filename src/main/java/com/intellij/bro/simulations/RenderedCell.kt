package com.intellij.bro.simulations

import androidx.compose.ui.graphics.Color

/**
 * Private at top level, so visible only inside this file.
 */
private data class RenderedCell(
    val px: Float,
    val py: Float,
    val color: Color,
)
