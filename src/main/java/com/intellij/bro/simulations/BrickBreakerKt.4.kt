package com.intellij.bro.simulations

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.IntSize
import com.intellij.bro.utils.BrickBreakerMapBrickKind
import kotlin.math.ceil
import kotlin.random.Random

private fun loadLayout(
    bricks: SnapshotStateList<Brick>,
    balls: SnapshotStateList<Ball>,
    powerUps: SnapshotStateList<PowerUp>,
    trail: SnapshotStateList<Offset>,
    fragileBricksDestroyedDelegate: MutableIntState,
    currentLayoutDelegate: MutableIntState,
    wDelegate: MutableFloatState,
    hDelegate: MutableFloatState,
    wallCollisionsDelegate: MutableState<List<WallCollision>>,
    paddleXDelegate: MutableFloatState,
    layout: Int
) {
    // State from the previous layout is dropped before the new map is read, so nothing carries
    // over.
    bricks.clear()
    balls.clear()
    powerUps.clear()
    trail.clear()
    writeFragileBricksDestroyed(fragileBricksDestroyedDelegate, 0)

    val map = mapForLayout(layout)
    map.bricks.forEach { mapBrick ->
        val brickKind = when (mapBrick.kind) {
            BrickBreakerMapBrickKind.BREAKABLE -> BrickKind.BREAKABLE
            BrickBreakerMapBrickKind.STURDY -> BrickKind.STURDY
            BrickBreakerMapBrickKind.INDESTRUCTIBLE -> BrickKind.INDESTRUCTIBLE
        }
        bricks.add(
            Brick(
                cell = mapBrick.cell,
                kind = brickKind,
                depthLayer = mapBrick.cell.x,
                maxHealth = mapBrick.maxHealth,
                currentHealth = mapBrick.maxHealth
            )
        )
    }
    rebuildWallCollisions(bricks, currentLayoutDelegate, wDelegate, hDelegate, wallCollisionsDelegate, map)
    writePaddleX(paddleXDelegate, readW(wDelegate) / 2f)
    // The first ball starts centred, 16% of the height above the bottom. Its position also seeds
    // the trail, so the trail has a starting point.
    launchBall(readW(wDelegate) / 2f, readH(hDelegate) - readH(hDelegate) * 0.16f).also {
        balls.add(it)
        trail.add(it.pos)
    }
}

private fun maybeDropPowerUp(
    powerUps: SnapshotStateList<PowerUp>,
    currentLayoutDelegate: MutableIntState,
    wDelegate: MutableFloatState,
    hDelegate: MutableFloatState,
    brick: Brick
) {
    // Each non-fragile brick kill has a 20% chance to drop a power-up at its cell centre.
    if (Random.nextFloat() < 0.2f) {
        val rect = currentMap(currentLayoutDelegate).cellRect(
            width = readW(wDelegate),
            height = readH(hDelegate),
            cell = brick.cell
        )
        val center = Offset(rect.x + rect.width / 2f, rect.y + rect.height / 2f)
        powerUps.add(PowerUp(center, randomPowerUpKind()))
    }
}

private fun destroyBrick(
    ballColorDelegate: MutableState<Color>,
    bricks: SnapshotStateList<Brick>,
    fragileBricksDestroyedDelegate: MutableIntState,
    currentLayoutDelegate: MutableIntState,
    wDelegate: MutableFloatState,
    hDelegate: MutableFloatState,
    wallCollisionsDelegate: MutableState<List<WallCollision>>,
    bricksDestroyedCountDelegate: MutableIntState,
    powerUps: SnapshotStateList<PowerUp>,
    brick: Brick
) {
    brick.isDestroyed = true
    // Health is forced to 0 because this path is also reached by bricks with health left.
    brick.currentHealth = 0
    brick.flashTimer = 0.3f
    brick.breakSeed = Random.nextInt()
    writeBallColor(ballColorDelegate, brickHitColor(brick))
    // Fragile bricks neither add to the destroyed count nor roll for a power-up. They go through
    // the fragile counter instead.
    if (brick.kind == BrickKind.FRAGILE) {
        registerFragileBrickDestroyed(
            bricks,
            fragileBricksDestroyedDelegate,
            currentLayoutDelegate,
            wDelegate,
            hDelegate,
            wallCollisionsDelegate
        )
    } else {
        writeBricksDestroyedCount(bricksDestroyedCountDelegate, readBricksDestroyedCount(bricksDestroyedCountDelegate) + 1)
        maybeDropPowerUp(powerUps, currentLayoutDelegate, wDelegate, hDelegate, brick)
    }
}

// Each hit removes one health; the shell cracks on the hit that leaves one health left.
private fun damageSturdyBrick(
    ballColorDelegate: MutableState<Color>,
    bricks: SnapshotStateList<Brick>,
    fragileBricksDestroyedDelegate: MutableIntState,
    currentLayoutDelegate: MutableIntState,
    wDelegate: MutableFloatState,
    hDelegate: MutableFloatState,
    wallCollisionsDelegate: MutableState<List<WallCollision>>,
    bricksDestroyedCountDelegate: MutableIntState,
    powerUps: SnapshotStateList<PowerUp>,
    brick: Brick
) {
    // With maxHealth 3, hits take health 3 to 2, then 2 to 1 with the shell flash, then destroy
    // it.
    if (brick.currentHealth > 2) {
        brick.currentHealth -= 1
        writeBallColor(ballColorDelegate, sturdyShellColor(brick.maxHealth))
    } else if (brick.currentHealth == 2) {
        brick.currentHealth = 1
        brick.shellFlashTimer = 0.3f
        brick.shellBreakSeed = Random.nextInt()
        writeBallColor(ballColorDelegate, sturdyShellColor(brick.maxHealth))
    } else {
        destroyBrick(
            ballColorDelegate,
            bricks,
            fragileBricksDestroyedDelegate,
            currentLayoutDelegate,
            wDelegate,
            hDelegate,
            wallCollisionsDelegate,
            bricksDestroyedCountDelegate,
            powerUps,
            brick
        )
    }
}

private fun applyPowerUp(
    balls: SnapshotStateList<Ball>,
    paddleXDelegate: MutableFloatState,
    hDelegate: MutableFloatState,
    bricks: SnapshotStateList<Brick>,
    fragileBricksDestroyedDelegate: MutableIntState,
    currentLayoutDelegate: MutableIntState,
    wDelegate: MutableFloatState,
    wallCollisionsDelegate: MutableState<List<WallCollision>>,
    kind: PowerUpKind
) {
    when (kind) {
        // Extra balls start above the paddle's current x, not the screen centre.
        PowerUpKind.MULTI_BALL_1 ->
            balls.add(launchBall(readPaddleX(paddleXDelegate), readH(hDelegate) - readH(hDelegate) * 0.16f))
        PowerUpKind.MULTI_BALL_2 -> repeat(2) {
            balls.add(launchBall(readPaddleX(paddleXDelegate), readH(hDelegate) - readH(hDelegate) * 0.16f))
        }
        PowerUpKind.MULTI_BALL_3 -> repeat(3) {
            balls.add(launchBall(readPaddleX(paddleXDelegate), readH(hDelegate) - readH(hDelegate) * 0.16f))
        }
        // Only balls already in play change size.
        PowerUpKind.BALL_BIG -> balls.forEach { it.size = BallSize.BIG }
        PowerUpKind.BALL_SMALL -> balls.forEach { it.size = BallSize.SMALL }
        PowerUpKind.FRAGILE_BREAK ->
            activateFragileBricks(bricks, fragileBricksDestroyedDelegate, currentLayoutDelegate, wDelegate, hDelegate, wallCollisionsDelegate)
    }
}

// Fills the gap from the last trail point to the new position with evenly spaced points,
// keeping at most 28 points.
private fun appendTrailPoint(trail: SnapshotStateList<Offset>, wDelegate: MutableFloatState, hDelegate: MutableFloatState, position: Offset) {
    val last = trail.lastOrNull()
    if (last == null) {
        trail.add(position)
    } else {
        val delta = position - last
        val distance = delta.getDistance()
        // Screens small enough to give a step under 6 still use a step of 6.
        val step = (minOf(readW(wDelegate), readH(hDelegate)) * 0.02f).coerceAtLeast(6f)
        val segments = maxOf(1, ceil(distance / step).toInt())
        // With w = 800 and h = 600 the step is 12, so a 30-unit jump gives ceil(2.5) = 3 points at
        // 1/3, 2/3 and the full delta. A zero-length move still adds one point.
        for (index in 1..segments) {
            val fraction = index.toFloat() / segments.toFloat()
            trail.add(last + delta * fraction)
        }
    }
    // The oldest points go first, so the newest end of the trail is kept.
    while (trail.size > 28) {
        trail.removeFirst()
    }
}

private fun updateSize(wDelegate: MutableFloatState, hDelegate: MutableFloatState, size: IntSize) {
    writeW(wDelegate, size.width.toFloat())
    writeH(hDelegate, size.height.toFloat())
}
