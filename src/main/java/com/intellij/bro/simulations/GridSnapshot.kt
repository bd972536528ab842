/*
 * Holds one frame of pixel-grid cells and the grid spacing they were sampled at.
 */
package com.intellij.bro.simulations

internal data class GridSnapshot(
  val cells: List<RenderedCell>,
  val step: Float,
)
