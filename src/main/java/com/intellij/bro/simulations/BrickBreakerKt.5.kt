package com.intellij.bro.simulations

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextMeasurer
import com.intellij.bro.utils.MapCell
import com.intellij.bro.utils.SimulationColors
import com.intellij.bro.utils.drawTimerBar
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

// Paints the play field each frame: timer bar, bricks, power-ups, paddle, trail, balls,
// mode indicator and the pause overlay.
private fun DrawScope.drawBrickBreakerScene(
    bricks: SnapshotStateList<Brick>,
    powerUps: SnapshotStateList<PowerUp>,
    trail: SnapshotStateList<Offset>,
    balls: SnapshotStateList<Ball>,
    textMeasurer: TextMeasurer,
    currentLayout: MutableIntState,
    w: MutableFloatState,
    h: MutableFloatState,
    timeLeft: MutableFloatState,
    brickColorMode: MutableState<BrickColorMode>,
    brickGradient: MutableState<Pair<Color, Color>>,
    breakAnimation: MutableState<BreakAnimation>,
    paddleX: MutableFloatState,
    paddleGradient: MutableState<Pair<Color, Color>>,
    ballColor: MutableState<Color>,
    isAiMode: MutableState<Boolean>,
    isLocallyPaused: MutableState<Boolean>,
    phase: MutableState<GamePhase>,
) {
    val cw = w.floatValue
    val ch = h.floatValue
    val map = BrickBreaker.currentMap(currentLayout.intValue)
    val paddleWidth = BrickBreaker.paddleWidth(cw)
    val paddleHeight = BrickBreaker.paddleHeight(ch)
    val powerUpSize = minOf(cw, ch) * 0.06f
    // The timer bar assumes a 120-second round; 30 seconds left gives 0.25, and values outside
    // 0..120 are clamped.
    val timeFraction = (timeLeft.floatValue / 120f).coerceIn(0f, 1f)

    drawTimerBar(timeFraction, cw, ch)

    val gradientBrush = if (brickColorMode.value == BrickColorMode.GRADIENT) {
        // The gradient spans only the bounding box of live breakable and sturdy bricks, so it
        // stays spread across whatever colored bricks remain.
        val breakableRects = bricks
            .filter { !it.destroyed && (it.kind == BrickKind.BREAKABLE || it.kind == BrickKind.STURDY) }
            .map { map.cellRect(cw, ch, it.cell) }
        // With no such bricks left, the box falls back to the whole canvas, from (0, 0) to (cw,
        // ch).
        val minX = breakableRects.minOfOrNull { it.x } ?: 0f
        val maxX = breakableRects.maxOfOrNull { it.x + it.width } ?: cw
        val minY = breakableRects.minOfOrNull { it.y } ?: 0f
        val maxY = breakableRects.maxOfOrNull { it.y + it.height } ?: ch
        Brush.linearGradient(listOf(brickGradient.value.first, brickGradient.value.second),
            start = Offset(minX, minY), end = Offset(maxX, maxY))
    } else null

    // Pre-build a set of indestructible cell positions for O(1) neighbor lookups.
    val indestructiblePositions = bricks
        .filter { !it.destroyed && it.kind == BrickKind.INDESTRUCTIBLE }
        .mapTo(hashSetOf()) { it.cell }

    bricks.forEach { brick ->
        if (brick.flashTimer > 0f) {
            val rect = map.cellRect(cw, ch, brick.cell)
            // Progress is the remaining fraction of a 0.3-second flash; 0.15 seconds left gives
            // 0.5.
            val p = (brick.flashTimer / 0.3f).coerceIn(0f, 1f)
            val color = brickHitColor(brick)
            when (breakAnimation.value) {
                BreakAnimation.SHATTER -> drawBrickBreakShatter(rect.x, rect.y, rect.width, rect.height, color, p, brick.breakSeed)
                BreakAnimation.EXPLOSION_RING -> drawBrickBreakExplosionRing(rect.x, rect.y, rect.width, rect.height, color, p)
                BreakAnimation.PARTICLE_BURST -> drawBrickBreakParticleBurst(rect.x, rect.y, rect.width, rect.height, color, p)
            }
        } else if (!brick.destroyed) {
            when (brick.kind) {
                BrickKind.INDESTRUCTIBLE -> {
                    val rect = map.indestructibleRect(cw, ch, brick.cell)
                    // Check left and right neighbors in the pre-built set.
                    val hasLeft = indestructiblePositions.contains(MapCell(brick.cell.x - 1, brick.cell.y))
                    val hasRight = indestructiblePositions.contains(MapCell(brick.cell.x + 1, brick.cell.y))
                    // The seed depends only on the cell, so it stays the same between frames; cell
                    // (2, 3) gives 2*7 + 3*13 = 53.
                    drawIndestructibleBrick(rect, !hasLeft, !hasRight, true, brick.cell.x * 7 + brick.cell.y * 13)
                }
                BrickKind.BREAKABLE -> {
                    val rect = map.cellRect(cw, ch, brick.cell)
                    drawBreakableBrickBody(rect, brick.col, brickColorMode.value, gradientBrush)
                }
                BrickKind.STURDY -> {
                    val rect = map.cellRect(cw, ch, brick.cell)
                    drawBreakableBrickBody(rect, brick.col, brickColorMode.value, gradientBrush)
                    // The shell is painted over the body, and the shell flash over both.
                    drawSturdyShell(rect, brick.currentHealth, brick.maxHealth, sturdyVisualSeed(brick.cell))
                    // Show armor shatter flash when the shell takes a hit.
                    if (brick.shellFlashTimer > 0f) {
                        // The shell flash reuses the 0.3-second progress scale of the break flash.
                        drawBrickBreakShatter(rect.x, rect.y, rect.width, rect.height,
                            sturdyShellColor(brick.maxHealth),
                            (brick.shellFlashTimer / 0.3f).coerceIn(0f, 1f),
                            brick.shellBreakSeed)
                    }
                }
                BrickKind.FRAGILE -> {
                    drawFragileBrick(map.cellRect(cw, ch, brick.cell))
                }
            }
        }
    }

    powerUps.forEach { pu ->
        val color = powerUpColor(pu.kind).copy(alpha = 0.9f)
        when (pu.kind) {
            PowerUpKind.BALL_BIG -> drawScalePowerUp(pu.pos, powerUpSize, color, true)
            PowerUpKind.BALL_SMALL -> drawScalePowerUp(pu.pos, powerUpSize, color, false)
            PowerUpKind.FRAGILE_BREAK -> drawFragileBreakPowerUp(pu.pos, powerUpSize, color)
            PowerUpKind.MULTI_BALL_1 -> drawMultiBallPowerUp(pu.pos, powerUpSize, color, 1)
            PowerUpKind.MULTI_BALL_2 -> drawMultiBallPowerUp(pu.pos, powerUpSize, color, 2)
            PowerUpKind.MULTI_BALL_3 -> drawMultiBallPowerUp(pu.pos, powerUpSize, color, 3)
        }
    }

    // paddleX is the paddle's center, so the left edge is half a width to its left.
    val left = paddleX.floatValue - paddleWidth / 2f
    val top = BrickBreaker.paddleTop(ch)
    drawRoundRect(
        brush = Brush.horizontalGradient(
            listOf(paddleGradient.value.first, paddleGradient.value.second),
            startX = left, endX = left + paddleWidth
        ),
        topLeft = Offset(left, top),
        size = Size(paddleWidth, paddleHeight),
        cornerRadius = CornerRadius(32f),
    )

    if (trail.size >= 2) {
        // Elapsed time drives the hue cycle at 120 degrees per second, and is clamped at zero.
        val elapsed = (120f - timeLeft.floatValue).coerceAtLeast(0f)
        // Quadratic fade along the trail; the stroke width follows the first ball's radius.
        val strokeWidth = (balls.firstOrNull()?.radius(cw) ?: (8f * (cw / 1000f))) / 5f
        for ((i, pair) in trail.zipWithNext().withIndex()) {
            val (s, e) = pair
            // With 5 points there are 4 segments at progress 0.25, 0.5, 0.75 and 1, giving alpha
            // 0.0625 up to 1.
            val progress = (i + 1f) / (trail.size - 1).coerceAtLeast(1)
            val alpha = progress * progress
            val hue = (elapsed * 120f + progress * 360f) % 360f
            drawLine(Color.hsv(hue, 1f, 1f, alpha), s, e,
                strokeWidth = strokeWidth, cap = StrokeCap.Round)
        }
    }

    balls.forEach { ball ->
        val r = ball.radius(cw)
        // The halo, 2.5 times the radius at 10% alpha, is drawn first so the ball sits on top.
        drawCircle(ballColor.value.copy(alpha = 0.1f), r * 2.5f, ball.pos)
        drawCircle(ballColor.value, r, ball.pos)
    }

    // Mode indicator dot in the bottom-right corner.
    val indicatorColor = if (isAiMode.value) SimulationColors.brickBreakerAiIndicator
                         else SimulationColors.brickBreakerManualIndicator
    val indicatorRadius = 8f
    val padding = 8f
    // This uses the draw scope size, not cw and ch.
    val cx = size.width - indicatorRadius - padding
    val cy = size.height - indicatorRadius - padding
    drawCircle(indicatorColor, indicatorRadius, Offset(cx, cy))

    // Pause overlay while a manual game is locally paused.
    if (!isAiMode.value && isLocallyPaused.value && phase.value == GamePhase.PLAYING) {
        drawRoundRect(SimulationColors.brickBreakerPauseOverlay, Offset.Zero, size, CornerRadius(18f))
        // Central circle behind the pause bars
        val circleRadius = minOf(size.width, size.height) * 0.10f
        drawCircle(
            color = SimulationColors.brickBreakerPauseSymbolFill,
            radius = circleRadius,
            center = Offset(size.width / 2, size.height / 2),
        )
        // Two vertical bars forming the ⏸ symbol, scaled to the canvas
        val barWidth = minOf(size.width, size.height) * 0.015f
        val barHeight = minOf(size.width, size.height) * 0.10f
        drawRoundRect(
            color = SimulationColors.brickBreakerPauseSymbolBar,
            topLeft = Offset(size.width / 2 - barWidth * 1.5f, size.height / 2 - barHeight / 2),
            size = Size(barWidth, barHeight),
            cornerRadius = CornerRadius(barWidth / 2),
        )
        drawRoundRect(
            color = SimulationColors.brickBreakerPauseSymbolBar,
            topLeft = Offset(size.width / 2 + barWidth * 0.5f, size.height / 2 - barHeight / 2),
            size = Size(barWidth, barHeight),
            cornerRadius = CornerRadius(barWidth / 2),
        )
    }

    val midY = ch / 2f
}
