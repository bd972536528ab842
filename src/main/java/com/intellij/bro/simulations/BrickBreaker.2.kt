package com.intellij.bro.simulations

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.intellij.bro.utils.BrickBreakerMapRect
import com.intellij.bro.utils.MapCell
import com.intellij.bro.utils.SimulationColors
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

private fun DrawScope.drawBrickBreakParticleBurst(
  brickX: Float, brickY: Float, brickW: Float, brickH: Float,
  color: Color, flashT: Float,
) {
  val cx = brickX + brickW / 2f
  val cy = brickY + brickH / 2f
  // flashT counts down toward 0, so progress grows and particles drift outward. At flashT = 0.5,
  // maxDist = 0.75 × brickW.
  val progress = 1f - flashT
  val alpha = flashT.coerceIn(0f, 1f)
  val maxDist = brickW * 1.5f * progress
  for (i in 0 until 8) {
    // Eight particles 45° apart, starting at -90°, which points up because screen y grows
    // downward.
    val angle = (i * 45f - 90f) * PI.toFloat() / 180f
    // Distance factors cycle through 0.75, 0.875 and 1.0 so the ring looks uneven.
    val dist = maxDist * (0.75f + (i % 3) * 0.125f)
    val r = brickH * 0.2f * flashT
    val px = cx + cos(angle) * dist
    val py = cy + sin(angle) * dist

    drawCircle(
      color.copy(alpha = alpha * 0.3f),
      radius = r * 2.2f, center = Offset(px, py)
    )
    drawCircle(color.copy(alpha = alpha), radius = r, center = Offset(px, py))
  }

  // The flash shows only while flashT > 0.45 and reaches its 0.9 cap at flashT = 0.9.
  val flashAlpha = (flashT * 2f - 0.9f).coerceIn(0f, 0.9f)
  if (flashAlpha > 0f) {
      drawRoundRect(
        SimulationColors.brickBreakerFlashGray.copy(alpha = flashAlpha),
        topLeft = Offset(brickX, brickY), size = Size(brickW, brickH),
        cornerRadius = CornerRadius(10f)
      )
  }
}

private fun brickHitColor(brick: Brick): Color =
  when {
    brick.kind == BrickKind.FRAGILE -> SimulationColors.brickBreakerFragileHit
    else -> hslBlockColor(brick.col * 30f)
  }

// Hash of the cell coordinates, used to vary the look of each sturdy brick.
private fun sturdyVisualSeed(cell: MapCell): Int =
  (cell.x * 73856093) xor (cell.y * 19349663) xor 0x5f3759df

private fun sturdyShellColor(maxHealth: Int): Color {
  // Darker shell for tougher bricks: maxHealth 1 gives 0.34 grey, 10 or more gives 0.18.
  val darkness = ((maxHealth.coerceIn(1, 10) - 1) / 9f).coerceIn(0f, 1f)
  val channel = 0.34f - darkness * 0.16f
  return Color(channel, channel, channel)
}

private fun sturdyShellOverlayAlpha(maxHealth: Int): Float {
  if (maxHealth <= 1) return 0f
  // maxHealth 2 gives 0.4 and 10 gives 0.9.
  val progress = ((maxHealth.coerceIn(2, 10) - 2) / 8f).coerceIn(0f, 1f)
  return 0.4f + progress * 0.5f
}

/**
 * Fraction of health lost, e.g. max 5 and current 3 give 2/4 = 0.5.
 */
private fun sturdyCrackProgress(currentHealth: Int, maxHealth: Int): Float =
  if (maxHealth <= 1 || currentHealth <= 1) 0f
  else ((maxHealth - currentHealth).toFloat() / (maxHealth - 1)).coerceIn(0f, 1f)

private fun powerUpColor(kind: PowerUpKind): Color =
  when (kind) {
    PowerUpKind.BALL_BIG -> SimulationColors.brickBreakerPowerUpBallBig
    PowerUpKind.BALL_SMALL -> SimulationColors.brickBreakerPowerUpBallSmall
    PowerUpKind.FRAGILE_BREAK -> SimulationColors.brickBreakerFragilePowerUp
    else -> SimulationColors.neonPalette[0]
  }

private fun collisionNudge(axisPosition: Float, rectEdge: Float, penetration: Float, radius: Float): Float {
  // The extra 1 px keeps the ball clear of the brick so it does not hit again on the next frame.
  val correction = radius - abs(penetration) + 1f
  return if (axisPosition < rectEdge) -correction else correction
}

// Reflects the ball along the axis with the larger offset and pushes it out of the brick on that axis.
private fun bounceBallOffBrick(ball: Ball, rect: BrickBreakerMapRect, dx: Float, dy: Float, ballRadius: Float) {
  // Ties reflect horizontally.
  if (abs(dx) >= abs(dy)) {
    ball.vel = ball.vel.copy(x = -ball.vel.x)
    ball.pos = ball.pos.copy(x = ball.pos.x + collisionNudge(ball.pos.x, rect.x, dx, ballRadius))
  } else {
    ball.vel = ball.vel.copy(y = -ball.vel.y)
    ball.pos = ball.pos.copy(y = ball.pos.y + collisionNudge(ball.pos.y, rect.y, dy, ballRadius))
  }
}

private fun DrawScope.drawBreakableBrickBody(rect: BrickBreakerMapRect, col: Int, brickColorMode: BrickColorMode, brickGradientBrush: Brush?) {
  if (brickColorMode == BrickColorMode.HSL) {
    val c = hslBlockColor(col * 30f)
    drawRoundRect(c.copy(alpha = 0.7f), topLeft = Offset(rect.x, rect.y),
                  size = Size(rect.width, rect.height), cornerRadius = CornerRadius(10f))
    drawRoundRect(
      c.copy(alpha = 0.15f),
      topLeft = Offset(rect.x - 2f, rect.y - 2f),
      size = Size(rect.width + 4f, rect.height + 4f),
      cornerRadius = CornerRadius(10f)
    )
  } else {
    // Gradient mode requires a non-null brush.
    drawRoundRect(
      brush = brickGradientBrush!!, topLeft = Offset(rect.x, rect.y),
      size = Size(rect.width, rect.height), cornerRadius = CornerRadius(10f),
      alpha = 0.8f
    )
  }
}
