/*
 * Turns a text grid into a SnakeMap: wall characters become walls, the start character sets
 * startCell, and every other character is ignored.
 */
package com.intellij.bro.utils

private const val WALL_CHAR = '█'
@Suppress("unused")
private const val NORMAL_CHAR = '·'
private const val START_CHAR = '◆'

data class SnakeMap(
  val columns: Int,
  val rows: Int,
  val walls: Set<MapCell>,
  val name: String,
  val startCell: MapCell? = null,
)

fun String.toSnakeMap(name: String): SnakeMap {
  /**
   * Blank lines are dropped, so they don't count as rows. Common indentation is removed first.
   */
  val lines = trimIndent().lines().filter { it.isNotEmpty() }
  val rows = lines.size
  /**
   * Columns come from the longest line, so ragged lines still parse.
   */
  val columns = lines.maxOfOrNull { it.length } ?: 0
  val walls = mutableSetOf<MapCell>()
  var startCell: MapCell? = null

  for ((y, line) in lines.withIndex()) {
    for ((x, ch) in line.withIndex()) {
      when (ch) {
        WALL_CHAR -> walls.add(MapCell(x, y))
        // If several start characters appear, the last one in the scan wins.
        START_CHAR -> startCell = MapCell(x, y)
        else -> { }
      }
    }
  }
  return SnakeMap(columns, rows, walls, name, startCell)
}
