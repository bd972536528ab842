package com.intellij.bro.simulations

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import com.intellij.bro.utils.BrickBreakerMap
import com.intellij.bro.utils.BrickBreakerMaps
import com.intellij.bro.utils.MapCell
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

private const val BALL_SPEED = 560f
private const val FRAGILE_BREAK_REQUIREMENT = 5

private fun launchBall(fromX: Float, fromY: Float): Ball {
  // Picks an angle between 70 and 110 degrees, within 20 degrees either side of straight up.
  val angle = (70f + Random.nextFloat() * 40f) * PI.toFloat() / 180f
  // The y component is negated so the ball starts moving up the screen, where y grows downward.
  // The speed is always BALL_SPEED, since cos and sin give a unit vector.
  val velocity = Offset(cos(angle), -sin(angle)) * BALL_SPEED
  return Ball(position = Offset(fromX, fromY), velocity = velocity)
}

/**
 * Layouts are numbered from 1. An out-of-range number falls back to the first map instead of
 * failing.
 */
private fun mapForLayout(layout: Int): BrickBreakerMap =
  BrickBreakerMaps.all.getOrElse(layout - 1) { BrickBreakerMaps.all.first() }

private fun currentMap(currentLayoutDelegate: MutableIntState): BrickBreakerMap = mapForLayout(currentLayoutDelegate.intValue)

/** Builds the rects of one connected wall component and the segments of its exposed outer edges. */
private fun buildWallCollision(
  wDelegate: MutableFloatState,
  hDelegate: MutableFloatState,
  map: BrickBreakerMap,
  cells: Set<MapCell>,
): WallCollision {
  val rectsByCell = cells.associateWith {
    map.indestructibleRect(wDelegate.floatValue, hDelegate.floatValue, it)
  }
  val boundarySegments = buildList {
    cells.forEach { cell ->
      val rect = rectsByCell.getValue(cell)
      // An edge is only emitted when the neighbouring cell is not wall, so edges shared inside a
      // component get no segment.
      if (!cells.contains(MapCell(cell.x - 1, cell.y))) {
        add(
          WallBoundarySegment(
            start = Offset(rect.x, rect.y),
            end = Offset(rect.x, rect.y + rect.height),
            outwardNormal = Offset(-1f, 0f),
          )
        )
      }
      if (!cells.contains(MapCell(cell.x + 1, cell.y))) {
        add(
          WallBoundarySegment(
            start = Offset(rect.x + rect.width, rect.y),
            end = Offset(rect.x + rect.width, rect.y + rect.height),
            outwardNormal = Offset(1f, 0f),
          )
        )
      }
      if (!cells.contains(MapCell(cell.x, cell.y - 1))) {
        add(
          WallBoundarySegment(
            start = Offset(rect.x, rect.y),
            end = Offset(rect.x + rect.width, rect.y),
            outwardNormal = Offset(0f, -1f),
          )
        )
      }
      if (!cells.contains(MapCell(cell.x, cell.y + 1))) {
        add(
          WallBoundarySegment(
            start = Offset(rect.x, rect.y + rect.height),
            end = Offset(rect.x + rect.width, rect.y + rect.height),
            outwardNormal = Offset(0f, 1f),
          )
        )
      }
    }
  }
  return WallCollision(rects = rectsByCell.values.toList(), boundarySegments = boundarySegments)
}

/** Groups the remaining indestructible cells into 4-connected components and rebuilds their collisions. */
private fun rebuildWallCollisions(
  bricks: SnapshotStateList<Brick>,
  currentLayoutDelegate: MutableIntState,
  wDelegate: MutableFloatState,
  hDelegate: MutableFloatState,
  wallCollisionsDelegate: MutableState<List<WallCollision>>,
  map: BrickBreakerMap = currentMap(currentLayoutDelegate),
) {
  val remainingWallCells = bricks
    .asSequence()
    .filter { !it.destroyed && it.kind == BrickKind.INDESTRUCTIBLE }
    .mapTo(mutableSetOf(), Brick::cell)
  val groupedWalls = mutableListOf<WallCollision>()

  // Cells are removed from the set as they are queued, so each cell joins exactly one component.
  // If no walls remain, an empty list is stored.
  while (remainingWallCells.isNotEmpty()) {
    val start = remainingWallCells.first()
    val queue = ArrayDeque<MapCell>()
    val component = mutableSetOf<MapCell>()
    queue += start
    remainingWallCells.remove(start)

    while (queue.isNotEmpty()) {
      val cell = queue.removeFirst()
      component += cell
      listOf(
        MapCell(cell.x - 1, cell.y),
        MapCell(cell.x + 1, cell.y),
        MapCell(cell.x, cell.y - 1),
        MapCell(cell.x, cell.y + 1),
      ).forEach { neighbor ->
        if (remainingWallCells.remove(neighbor)) {
          queue += neighbor
        }
      }
    }

    groupedWalls.add(buildWallCollision(wDelegate, hDelegate, map, component))
  }

  wallCollisionsDelegate.value = groupedWalls
}

/**
 * Ranges overlap and the first match wins, so the odds are 3% fragile break, 27% big ball, 20%
 * small ball, 25% one extra ball, 15% two and 10% three.
 */
private fun randomPowerUpKind(): PowerUpKind = when (Random.nextFloat()) {
  in 0f..0.03f -> PowerUpKind.FRAGILE_BREAK
  in 0f..0.30f -> PowerUpKind.BALL_BIG
  in 0f..0.50f -> PowerUpKind.BALL_SMALL
  in 0f..0.75f -> PowerUpKind.MULTI_BALL_1
  in 0f..0.90f -> PowerUpKind.MULTI_BALL_2
  else -> PowerUpKind.MULTI_BALL_3
}

private fun activateFragileBricks(
  bricks: SnapshotStateList<Brick>,
  fragileBricksDestroyedDelegate: MutableIntState,
  currentLayoutDelegate: MutableIntState,
  wDelegate: MutableFloatState,
  hDelegate: MutableFloatState,
  wallCollisionsDelegate: MutableState<List<WallCollision>>,
) {
  var changed = false
  // Fragile bricks are left out of the wall grouping, so the walls are rebuilt after converting
  // them.
  bricks.forEach { brick ->
    if (!brick.destroyed && brick.kind == BrickKind.INDESTRUCTIBLE) {
      brick.kind = BrickKind.FRAGILE
      changed = true
    }
  }
  if (changed) {
    fragileBricksDestroyedDelegate.intValue = 0
    rebuildWallCollisions(bricks, currentLayoutDelegate, wDelegate, hDelegate, wallCollisionsDelegate)
  }
}

private fun registerFragileBrickDestroyed(
  bricks: SnapshotStateList<Brick>,
  fragileBricksDestroyedDelegate: MutableIntState,
  currentLayoutDelegate: MutableIntState,
  wDelegate: MutableFloatState,
  hDelegate: MutableFloatState,
  wallCollisionsDelegate: MutableState<List<WallCollision>>,
) {
  fragileBricksDestroyedDelegate.intValue = fragileBricksDestroyedDelegate.intValue + 1
  // After five fragile bricks are destroyed, every remaining fragile brick turns back into a wall,
  // and the count restarts.
  if (fragileBricksDestroyedDelegate.intValue >= FRAGILE_BREAK_REQUIREMENT) {
    var reverted = false
    bricks.forEach { brick ->
      if (!brick.destroyed && brick.kind == BrickKind.FRAGILE) {
        brick.kind = BrickKind.INDESTRUCTIBLE
        reverted = true
      }
    }
    fragileBricksDestroyedDelegate.intValue = 0
    if (reverted) {
      rebuildWallCollisions(bricks, currentLayoutDelegate, wDelegate, hDelegate, wallCollisionsDelegate)
    }
  } else if (bricks.none { !it.destroyed && it.kind == BrickKind.FRAGILE }) {
    fragileBricksDestroyedDelegate.intValue = 0
  }
}
