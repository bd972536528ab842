/*
 * An immutable snapshot passed through SnakeGame; head reads the first cell, so snake must be
 * non-empty, ordered head to tail.
 */
package com.intellij.bro.utils

data class SnakeGameState(
  val columns: Int,
  val rows: Int,
  val snake: List<MapCell>,
  val direction: SnakeDirection,
  val queuedDirection: SnakeDirection,
  val food: MapCell?,
  val score: Int,
  val status: SnakeStatus,
  val walls: Set<MapCell> = emptySet(),
) {
  val head: MapCell
    get() = snake.first()
}
