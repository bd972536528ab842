package com.intellij.bro.simulations

import androidx.compose.ui.text.TextLayoutResult

/** Pre-measured text layouts for one algorithm card (title + description + how + complexity). */
internal data class AlgoLayouts(
  val titleLayout: TextLayoutResult,
  val descLayout: TextLayoutResult,
  val howLayout: TextLayoutResult,
  val complexityLayout: TextLayoutResult,
)
