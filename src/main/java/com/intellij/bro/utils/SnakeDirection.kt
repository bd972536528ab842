package com.intellij.bro.utils

/** A move on the board; dx and dy are in screen coordinates, so UP lowers y. */
enum class SnakeDirection(val dx: Int, val dy: Int) {
  UP(0, -1),
  DOWN(0, 1),
  LEFT(-1, 0),
  RIGHT(1, 0);

  fun isOpposite(other: SnakeDirection): Boolean = dx == -other.dx && dy == -other.dy
}
