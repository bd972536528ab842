/*
 * Describes a wall as a list of rectangles plus boundary segments, and tests whether a point lies
 * on any of the rectangles.
 */
package com.intellij.bro.simulations

import androidx.compose.ui.geometry.Offset
import com.intellij.bro.utils.BrickBreakerMapRect

/**
 * A wall made up of smaller rectangular pieces.
 */
internal class WallCollision(
  val surfaceRects: List<BrickBreakerMapRect>,
  val boundarySegments: List<WallBoundarySegment>
) {
  /**
   * The test includes rectangle edges, so (x, y + height) counts as inside, and an empty rectangle
   * list always gives false.
   */
  fun contains(point: Offset): Boolean {
    return surfaceRects.any { rect ->
      point.x >= rect.x &&
                point.x <= rect.x + rect.width &&
                point.y >= rect.y &&
                point.y <= rect.y + rect.height
    }
  }
}
