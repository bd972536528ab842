/*
 * Stores a line segment from start to end and its outward normal.
 */
package com.intellij.bro.simulations

import androidx.compose.ui.geometry.Offset

internal data class WallBoundarySegment(
  val start: Offset,
  val end: Offset,
  val outwardNormal: Offset
)
