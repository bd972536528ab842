package com.intellij.bro.simulations

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.tooling.preview.Preview
import com.intellij.bro.utils.MapCell
import com.intellij.bro.utils.SnakeDirection
import com.intellij.bro.utils.SnakeGameState
import kotlin.random.Random

private fun bfsNextDirection(state: SnakeGameState): SnakeDirection? {
    val food = state.food ?: return null
    // The last snake cell is not counted as an obstacle, so paths may run through the tail.
    val body = (state.snake.dropLast(1) + state.walls).toHashSet()
    // BFS from head; track which direction we went first to reach each cell
    val head = state.head
    val visited = mutableSetOf(head)
    val queue = ArrayDeque<Pair<MapCell, SnakeDirection?>>()
    queue.addLast(head to null)
    while (queue.isNotEmpty()) {
        val (cell, firstDir) = queue.removeFirst()
        // When food sits on the head, firstDir is still null and the current direction is kept.
        if (cell == food) return firstDir ?: state.direction
        for (dir in SnakeDirection.entries) {
            // Reversing into the neck is barred only on the first step from the head. Deeper cells
            // may be reached in any direction.
            if (dir.isOpposite(state.direction) && firstDir == null) continue
            // mod, unlike %, never goes negative, so moves wrap around the edges: x = -1 with 20
            // columns becomes 19.
            val next = MapCell(
                (cell.x + dir.dx).mod(state.columns),
                (cell.y + dir.dy).mod(state.rows),
            )
            if (next !in body && next !in visited) {
                // Cells are marked as visited when they are queued, so each is queued once. The
                // first time food is dequeued, the path to it is a shortest one.
                visited.add(next)
                queue.addLast(next to (firstDir ?: dir))
            }
        }
    }
    return null // food unreachable
}
// Count reachable cells from a start cell (flood fill)
private fun floodFillCount(start: MapCell, body: Set<MapCell>, columns: Int, rows: Int): Int {
    val visited = mutableSetOf(start)
    val queue = ArrayDeque(listOf(start))
    // The count includes start even if start is itself in body.
    var count = 1
    while (queue.isNotEmpty()) {
        val cell = queue.removeFirst()
        for (dir in SnakeDirection.entries) {
            val next = MapCell((cell.x + dir.dx).mod(columns), (cell.y + dir.dy).mod(rows))
            if (next !in body && next !in visited) {
                visited.add(next); queue.addLast(next); count++
            }
        }
    }
    return count
}
private fun aiChooseDirection(state: SnakeGameState): SnakeDirection {
    if (state.food == null) return state.direction
    // Primary: BFS toward food
    bfsNextDirection(state)?.let { return it }
    // Fallback: prefer the free direction with the most reachable cells
    val body = (state.snake.dropLast(1) + state.walls).toHashSet()
    // Of the moves that neither reverse nor hit the body, this picks the one opening the largest
    // area. On a tie, maxByOrNull keeps the earliest entry.
    return SnakeDirection.entries
        .filter { !it.isOpposite(state.direction) }
        .filter { dir ->
            val next = MapCell((state.head.x + dir.dx).mod(state.columns), (state.head.y + dir.dy).mod(state.rows))
            next !in body
        }
        .maxByOrNull { dir ->
            val next = MapCell((state.head.x + dir.dx).mod(state.columns), (state.head.y + dir.dy).mod(state.rows))
            floodFillCount(next, body, state.columns, state.rows)
        } ?: state.direction // no free move — keep the current direction
}
@Preview
@Composable
private fun SnakeSimulationPreview() {
    SnakeSimulation()
}

private fun SnakeSimulationCurrentPlaybackSpeed(state: State<Float>): Float = state.value

private fun SnakeSimulationCurrentOnCycleComplete(state: State<(() -> Unit)?>): (() -> Unit)? = state.value
/**
 * Draws from the supplied Random, so a seeded instance gives a repeatable food sequence. An empty
 * list throws NoSuchElementException.
 */
private fun foodRandomNextCell(
    foodRandom: Random,
    availableCells: List<MapCell>,
): MapCell = availableCells.random(foodRandom)
private fun SnakeSimulationMapIndex(state: MutableIntState): Int = state.intValue
private fun SnakeSimulationMapIndex(state: MutableIntState, value: Int) { state.intValue = value }
private fun SnakeSimulationGameState(state: MutableState<SnakeGameState>): SnakeGameState = state.value
private fun SnakeSimulationGameState(state: MutableState<SnakeGameState>, value: SnakeGameState) { state.value = value }
private fun SnakeSimulationPrevSnake(state: MutableState<List<MapCell>>): List<MapCell> = state.value
private fun SnakeSimulationPrevSnake(state: MutableState<List<MapCell>>, value: List<MapCell>) { state.value = value }
private fun SnakeSimulationAnimProgress(state: MutableFloatState): Float = state.floatValue
private fun SnakeSimulationAnimProgress(state: MutableFloatState, value: Float) { state.floatValue = value }
private fun SnakeSimulationAccumulatedStepTime(state: MutableFloatState): Float = state.floatValue
private fun SnakeSimulationAccumulatedStepTime(state: MutableFloatState, value: Float) { state.floatValue = value }
private fun SnakeSimulationRestartCountdown(state: MutableFloatState): Float = state.floatValue
private fun SnakeSimulationRestartCountdown(state: MutableFloatState, value: Float) { state.floatValue = value }
private fun SnakeSimulationTimeLeft(state: MutableFloatState): Float = state.floatValue
private fun SnakeSimulationTimeLeft(state: MutableFloatState, value: Float) { state.floatValue = value }
private fun SnakeSimulationAiMode(state: MutableState<Boolean>): Boolean = state.value
private fun SnakeSimulationAiMode(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun SnakeSimulationLocalPause(state: MutableState<Boolean>): Boolean = state.value
private fun SnakeSimulationLocalPause(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun SnakeSimulationDeathAnim(state: MutableFloatState): Float = state.floatValue
private fun SnakeSimulationDeathAnim(state: MutableFloatState, value: Float) { state.floatValue = value }
private fun SnakeSimulationDeathAnimCountdown(state: MutableFloatState): Float = state.floatValue
private fun SnakeSimulationDeathAnimCountdown(state: MutableFloatState, value: Float) { state.floatValue = value }
