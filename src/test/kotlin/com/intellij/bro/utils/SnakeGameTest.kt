/*
 * Tests the snake rules on small boards: wrapping, collisions, growth, clearing, turn queuing and
 * map parsing.
 */
package com.intellij.bro.utils

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class SnakeGameTest {
  /**
   * Given the offered cells, picks the last one as the next food.
   */
  private val noFood: (List<MapCell>) -> MapCell = { it.last() }

  @Test
  fun `the head wraps around an open edge`() {
    val state = SnakeGame.newGame(columns = 5, rows = 5, startCell = MapCell(4, 2), foodSelector = { it.first() })
    // Heading right from column 4 of 5 goes to column 5, which wraps to 0.
    assertEquals(MapCell(0, 2), SnakeGame.step(state).head)
  }

  @Test
  fun `a wall or the body ends the game`() {
    val walled = SnakeGame.newGame(columns = 5, rows = 5, walls = setOf(MapCell(3, 2)), startCell = MapCell(2, 2))
    assertEquals(SnakeStatus.GAME_OVER, SnakeGame.step(walled).status)

    val long = SnakeGame.newGame(columns = 6, rows = 6).copy(
      snake = listOf(MapCell(2, 2), MapCell(2, 3), MapCell(3, 3), MapCell(3, 2), MapCell(3, 1)),
      direction = SnakeDirection.UP,
      queuedDirection = SnakeDirection.RIGHT,
    )
    // The queued RIGHT turn moves the head from (2,2) to (3,2), which is the fourth segment and
    // not the tail, so the head hits the body.
    assertEquals(SnakeStatus.GAME_OVER, SnakeGame.step(long).status)
  }

  @Test
  fun `eating grows the snake and a full board is cleared`() {
    val state = SnakeGame.newGame(columns = 5, rows = 5, startCell = MapCell(2, 0), foodSelector = { MapCell(3, 0) })
    val fed = SnakeGame.step(state, noFood)
    assertEquals(4, fed.snake.size)
    assertEquals(1, fed.score)

    // The sort is stable and puts (2,4) first, making it the head; moving right onto the food
    // fills all 25 cells.
    val nearlyFull = fed.copy(
      // Every cell but the food, with the head just left of it.
      snake = (0 until 25).map { MapCell(it % 5, it / 5) }.filter { it != MapCell(3, 4) }.sortedByDescending { it == MapCell(2, 4) },
      direction = SnakeDirection.RIGHT,
      queuedDirection = SnakeDirection.RIGHT,
      food = MapCell(3, 4),
    )
    val cleared = SnakeGame.step(nearlyFull, noFood)
    assertEquals(SnakeStatus.CLEARED, cleared.status)
    assertNull(cleared.food)
  }

  @Test
  fun `a reverse turn is refused`() {
    val state = SnakeGame.newGame()
    assertEquals(SnakeDirection.RIGHT, SnakeGame.queueDirection(state, SnakeDirection.LEFT).queuedDirection)
    assertEquals(SnakeDirection.UP, SnakeGame.queueDirection(state, SnakeDirection.UP).queuedDirection)
  }

  @Test
  fun `the map parser reads walls, the start cell and the board size`() {
    val map = """
      █····
      
      ··◆·█
    """.toSnakeMap("Test")
    // The blank line is dropped, so the second text row is row 1 and the board has 2 rows; █ marks
    // a wall and ◆ the start.
    assertEquals(SnakeMap(columns = 5, rows = 2, walls = setOf(MapCell(0, 0), MapCell(4, 1)), name = "Test", startCell = MapCell(2, 1)), map)
    // Each bundled map must also start a game without throwing.
    SnakeMaps.getAll().forEach { SnakeGame.newGame(it.columns, it.rows, it.walls, it.startCell) }
  }
}
