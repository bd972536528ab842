package com.intellij.bro.simulations

import kotlin.math.ceil
import kotlin.math.floor

internal class AnchorGrid(
  anchors: List<LegAnchor>,
  private val cellSize: Float = 40f,
) {
  private val grid = HashMap<Long, MutableList<LegAnchor>>()
  init {
    for (a in anchors) {
      grid.getOrPut(cellKey(a.x, a.y)) { mutableListOf() }.add(a)
    }
  }
  private fun cellKey(x: Float, y: Float): Long {
    val cx = floor(x / cellSize).toLong()
    val cy = floor(y / cellSize).toLong()
    // Cells are keyed as cx * 1_000_000 + cy; nearby() must build keys the same way.
    return cx * 1_000_000L + cy
  }
  fun nearby(x: Float, y: Float, radius: Float): List<LegAnchor> {
    // Scan one extra ring of cells. For example, radius 50 with cellSize 40 gives ceil(1.25) + 1 =
    // 3, a 7x7 block.
    val r = ceil(radius / cellSize).toInt() + 1
    val gcx = floor(x / cellSize).toInt()
    val gcy = floor(y / cellSize).toInt()
    val result = mutableListOf<LegAnchor>()
    for (dx in -r..r) for (dy in -r..r) {
      grid[(gcx + dx) * 1_000_000L + (gcy + dy)]?.forEach { a ->
        val d = dist(x, y, a.x, a.y)
        if (d <= radius) result.add(a)
      }
    }
    return result
  }
}
