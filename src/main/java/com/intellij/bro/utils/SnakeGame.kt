/*
 * A pure snake engine in which newGame builds a state, queueDirection records a turn and step
 * advances one tick, each returning a new SnakeGameState instead of mutating one. Food placement
 * is shared through spawnFood and takes an injectable selector. The default selector takes the
 * first free cell in row-major order, so games are deterministic. Callers queue turns between
 * steps, and each step applies the queued direction once.
 */
package com.intellij.bro.utils

object SnakeGame {
  fun newGame(
    columns: Int = 6,
    rows: Int = 6,
    walls: Set<MapCell> = emptySet(),
    startCell: MapCell? = null,
    foodSelector: (List<MapCell>) -> MapCell = { available -> available.first() },
  ): SnakeGameState {
    require(columns >= 5) { "Snake board must be at least 5 columns wide." }
    require(rows >= 5) { "Snake board must be at least 5 rows tall." }

    // The default start is the centre, so a 6x6 board gives head (3,3) and body (2,3),(1,3).
    val start = startCell ?: MapCell(columns / 2, rows / 2)
    val initialSnake = listOf(
      start,
      MapCell(start.x - 1, start.y),
      MapCell(start.x - 2, start.y),
    )
    // Only walls are checked here, and the cells are not wrapped onto the board.
    for (cell in initialSnake) {
      require(cell !in walls) { "Snake start position collides with wall at $cell" }
    }
    val food = spawnFood(columns, rows, initialSnake, walls, foodSelector)
    // The status is CLEARED when no free cell remains for the first food.
    return SnakeGameState(
      columns = columns,
      rows = rows,
      snake = initialSnake,
      direction = SnakeDirection.RIGHT,
      queuedDirection = SnakeDirection.RIGHT,
      food = food,
      score = 0,
      status = if (food == null) SnakeStatus.CLEARED else SnakeStatus.RUNNING,
      walls = walls,
    )
  }

  /**
   * The request is checked against the current direction, not the queued one, so a later request
   * before step replaces an earlier one.
   */
  fun queueDirection(state: SnakeGameState, requestedDirection: SnakeDirection): SnakeGameState {
    if (state.status != SnakeStatus.RUNNING) return state
    if (requestedDirection.isOpposite(state.direction)) return state
    return state.copy(queuedDirection = requestedDirection)
  }

  fun step(
    state: SnakeGameState,
    foodSelector: (List<MapCell>) -> MapCell = { available -> available.first() },
  ): SnakeGameState {
    if (state.status != SnakeStatus.RUNNING) return state

    // This re-check covers states built elsewhere whose queued direction is opposite.
    val direction = if (state.queuedDirection.isOpposite(state.direction)) {
      state.direction
    }
    else {
      state.queuedDirection
    }
    // The head wraps around the board edges.
    val nextHead = MapCell(
      (state.head.x + direction.dx).mod(state.columns),
      (state.head.y + direction.dy).mod(state.rows),
    )
    // The snake is left unchanged on a crash, but the direction is still recorded.
    if (nextHead in state.walls) {
      return state.copy(direction = direction, queuedDirection = direction, status = SnakeStatus.GAME_OVER)
    }
    val willEat = nextHead == state.food
    // Unless the snake eats, the tail leaves its cell, so moving onto it is legal. When it eats,
    // the tail stays and hitting it ends the game.
    val occupiedBody = if (willEat) state.snake else state.snake.dropLast(1)
    if (nextHead in occupiedBody) {
      return state.copy(direction = direction, queuedDirection = direction, status = SnakeStatus.GAME_OVER)
    }

    // The snake grows by one only when it eats.
    val nextSnake = listOf(nextHead) + occupiedBody
    val nextFood = if (willEat) {
      spawnFood(state.columns, state.rows, nextSnake, state.walls, foodSelector)
    }
    else {
      state.food
    }
    val nextScore = state.score + if (willEat) 1 else 0
    // CLEARED is set only when eating filled the last free cell.
    val nextStatus = if (willEat && nextFood == null) SnakeStatus.CLEARED else SnakeStatus.RUNNING

    return state.copy(
      snake = nextSnake,
      direction = direction,
      queuedDirection = direction,
      food = nextFood,
      score = nextScore,
      status = nextStatus,
    )
  }

  private fun spawnFood(
    columns: Int,
    rows: Int,
    snake: List<MapCell>,
    walls: Set<MapCell> = emptySet(),
    foodSelector: (List<MapCell>) -> MapCell,
  ): MapCell? {
    // The size is only a capacity hint. The scan runs y then x, so the default selector gives
    // (0,0) on a new 6x6 game.
    val available = buildList(columns * rows - snake.size - walls.size) {
      for (y in 0 until rows) {
        for (x in 0 until columns) {
          val cell = MapCell(x, y)
          if (cell !in snake && cell !in walls) {
            add(cell)
          }
        }
      }
    }
    if (available.isEmpty()) return null
    val food = foodSelector(available)
    // A selector that returns a cell outside the list makes this throw.
    require(food in available) { "Food selector must choose an available cell." }
    return food
  }
}
