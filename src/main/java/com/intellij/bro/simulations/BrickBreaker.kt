package com.intellij.bro.simulations

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import com.intellij.bro.utils.SimulationColors
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

// Total game time.
private const val TOTAL_TIME: Float = 120f

// Chance that a destroyed brick drops a power-up.
private const val POWER_UP_CHANCE: Float = 0.2f

// Duration of the flash shown when a new level loads.
private const val LEVEL_FLASH_DURATION: Float = 1.5f

// Seconds the outcome card stays visible before restarting the game.
private const val OUTCOME_DISPLAY_TIME: Float = 2f

// If true, shows win/lose messages and pauses before restarting.
// If false, restarts instantly for continuous play without interruption.
private const val SHOW_RESULT: Boolean = false

// Rounded corner radius for brick rectangles.
private const val BRICK_CORNER: Float = 10f

// Physics tuning constants

// Base speed of the ball.
private const val BASE_BALL_SPEED: Float = 560f

// Reference canvas height for ball speed scaling.
private const val BALL_HEIGHT_REFERENCE: Float = 1500f

// Minimum vertical speed.
private const val MIN_SPEED_HEIGHT: Float = 100f

// Reference canvas width for ball size scaling.
private const val BALL_WIDTH_REFERENCE: Float = 1000f

// Reference canvas width for paddle width scaling.
private const val PADDLE_WIDTH_REFERENCE: Float = 1000f

// Keyboard paddle movement speed in pixels per second.
private const val BASE_PADDLE_SPEED: Float = 700f

// Number of bricks broken before Fragile Bricks wears off.
private const val FRAGILE_BRICKS_BEFORE_REVERT: Int = 5

// Animation constants
private const val BRICK_BREAK_ANIMATION_DURATION: Float = 0.3f

// Traces the ball's path to the paddle line, bouncing off the side walls.
// Returns the landing x and the path length, or (pos.x, Float.MAX_VALUE) if the ball is not falling.
private fun predictLanding(
  pos: Offset,
  vel: Offset,
  canvasW: Float,
  paddleTopY: Float,
  ballRadius: Float
): Pair<Float, Float> {
  // Direction is normalised below, so pathLen comes out in canvas pixels, not in seconds of
  // travel.
  val velDist = sqrt(vel.x * vel.x + vel.y * vel.y)

  if (velDist == 0f) return Pair(pos.x, Float.MAX_VALUE)
  // Screen y grows downward, so zero or negative vel.y means the ball is rising or moving sideways
  // and will not reach the paddle line.
  if (vel.y <= 0f) return Pair(pos.x, Float.MAX_VALUE)

  var px = pos.x
  var py = pos.y
  var dvx = vel.x / velDist
  var dvy = vel.y / velDist
  var pathLen = 0f
  var bounces = 0

  // The cap of 15 ends the loop when a nearly horizontal ball would bounce many times. The x and
  // path length reached so far are returned then. A ball already at or below paddleTopY returns
  // pos.x with pathLen 0.
  while (py < paddleTopY && bounces < 15) {
    val tRight = if (dvx > 0f) (canvasW - ballRadius - px) / dvx else Float.MAX_VALUE
    val tLeft  = if (dvx < 0f) (ballRadius - px) / dvx else Float.MAX_VALUE
    val tFloor = (paddleTopY - py) / dvy
    // Clamped at zero so a ball already past a wall, for example from a canvas resize, does not
    // step backwards.
    val dt = minOf(tRight, tLeft, tFloor).coerceAtLeast(0f)
    pathLen += dt
    // Clamping keeps float drift from leaving px just outside the wall, which would give a
    // negative time on the next pass.
    px = (px + dvx * dt).coerceIn(ballRadius, canvasW - ballRadius)
    py = (py + dvy * dt).coerceAtMost(paddleTopY)
    // Stops before flipping direction, so a floor hit is never mistaken for a wall bounce.
    if (py >= paddleTopY) break
    dvx = -dvx
    bounces++
  }
  return Pair(px, pathLen)
}

/**
 * Hue is in degrees. Chroma is fixed at 0.9 and m lifts each channel by 0.05, so channels stay in
 * 0.05..0.95. For example, hue 120 gives h=2, x=0, and the colour (0.05, 0.95, 0.05).
 */
private fun hslBlockColor(hue: Float): Color {
  val h = hue / 60f
  val c = 0.9f
  val x = c * (1 - abs(h % 2 - 1))
  val m = 0.05f
  // Hue 360 gives h=6. The clamp maps it to sector 5, where x is 0, so it wraps back to red like
  // hue 0.
  val (r, g, b) = when (h.toInt().coerceIn(0, 5)) {
    0 -> Triple(c, x, 0f); 1 -> Triple(x, c, 0f); 2 -> Triple(0f, c, x)
    3 -> Triple(0f, x, c); 4 -> Triple(x, 0f, c); else -> Triple(c, 0f, x)
  }
  return Color(r + m, g + m, b + m)
}

// Shard descriptor: (angleDeg, wFrac, hFrac, spin)
private data class Shard(val angleDeg: Float, val wFrac: Float, val hFrac: Float, val spin: Float)

private fun DrawScope.drawBrickBreakShatter(
  brickX: Float, brickY: Float,
  brickW: Float, brickH: Float,
  color: Color,
  flashT: Float,  // 1→0 (life fade)
  breakSeed: Int
) {
  val cx = brickX + brickW / 2f
  val cy = brickY + brickH / 2f
  val progress = 1f - flashT  // 0→1 (time elapsed)
  /**
   * Seeding with breakSeed gives the same ±12° jitter on every frame of one break. A fresh Random
   * per frame would make the shards flicker.
   */
  val rng = Random(breakSeed)
  /**
   * Base angles are spaced about 60° apart so the six shards spread all around the brick.
   */
  val shards = listOf(
    Shard(-140f + (rng.nextFloat() * 24f - 12f), 0.30f, 0.20f, 120f),
    Shard( -85f + (rng.nextFloat() * 24f - 12f), 0.20f, 0.30f, -90f),
    Shard( -25f + (rng.nextFloat() * 24f - 12f), 0.30f, 0.20f,  80f),
    Shard(  40f + (rng.nextFloat() * 24f - 12f), 0.20f, 0.30f, -110f),
    Shard( 100f + (rng.nextFloat() * 24f - 12f), 0.30f, 0.20f,  100f),
    Shard( 158f + (rng.nextFloat() * 24f - 12f), 0.20f, 0.30f, -75f),
  )
  /**
   * Shards travel up to 0.9 of the brick width by the end of the animation.
   */
  val flyDist = brickW * 0.90f * progress
  for (shard in shards) {
    val angle = shard.angleDeg * PI.toFloat() / 180f
    val sw = brickW * shard.wFrac
    val sh = brickH * shard.hFrac
    // Translate moves the shard's top-left corner into place. Rotation then pivots on the shard's
    // own centre, because the rect is drawn at the local origin.
    withTransform({
      translate(cx + cos(angle) * flyDist - sw / 2f, cy + sin(angle) * flyDist - sh / 2f)
      rotate(shard.spin * progress, pivot = Offset(sw / 2f, sh / 2f))
    }) {
      drawRoundRect(color = color.copy(alpha = flashT), size = Size(sw, sh))
    }
  }
}

private fun DrawScope.drawBrickBreakExplosionRing(
  brickX: Float, brickY: Float,
  brickW: Float, brickH: Float,
  color: Color,
  flashT: Float  // 1→0
) {
  val cx = brickX + brickW / 2f
  val cy = brickY + brickH / 2f
  val progress = 1f - flashT  // 0 → 1

  // Brick tile disappears in the first half, then a gray explosion blooms outward
  val brickAlpha = (flashT * 2f - 1f).coerceIn(0f, 0.9f)
  if (brickAlpha > 0f) {
    drawRoundRect(
      color = SimulationColors.brickBreakerFlashGray.copy(alpha = brickAlpha),
      topLeft = Offset(brickX, brickY), size = Size(brickW, brickH),
      cornerRadius = CornerRadius(BRICK_CORNER)
    )
  }

  val ringRadius = brickW * 1.3f * progress
  val ringAlpha = flashT.coerceIn(0f, 1f)
  val strokeW = brickH * 0.30f * flashT
  // Skips the zero-radius ring on the first frame and the zero-width ring on the last.
  if (ringRadius > 0f && strokeW > 0f) {
    drawCircle(color = color.copy(alpha = ringAlpha * 0.75f), radius = ringRadius,
               center = Offset(cx, cy), style = Stroke(width = strokeW))
    // A fainter, thinner halo sits just outside the main ring.
    drawCircle(color = color.copy(alpha = ringAlpha * 0.25f), radius = ringRadius + strokeW,
               center = Offset(cx, cy), style = Stroke(width = strokeW * 0.5f))
  }
  val dotRadius = brickH * 0.45f * flashT
  if (dotRadius > 0f) {
    drawCircle(color = color.copy(alpha = ringAlpha * 0.5f), radius = dotRadius, center = Offset(cx, cy))
  }
}

private data class Brick(
  val row: Int, val col: Int,
  var isDestroyed: Boolean = false,
  var hp: Int = 1,
  val special: BrickSpecial = BrickSpecial.NONE,
  val pointValue: Int = 10,
  val bonusBallFactor: Int = 10
)

private data class Ball(
  var pos: Offset,
  var vel: Offset,
  var active: Boolean = false
)

private enum class PowerUpType { BOMB, FRAGILE_BRICKS }

private data class PowerUp(
  val x: Float, val y: Float,
  val type: PowerUpType,
  var active: Boolean = true
)

private data class FlyingMessage(
  val text: String, val x: Float, val y: Float,
  val color: Color, val lifetime: Float
)

private data class GameResult(
  val win: Boolean,
  val levelReached: Int,
  val livesLeft: Int
)

private enum class BallPlace { PADDLE, NORMAL }

private fun DrawScope.drawPaddleVehicle(
  px: Float, top: Float, pw: Float, h: Float, type: PaddleType
) {
  // x and w are relative to px. Each rect spans the full height h from top.
  fun r(x: Float, w: Float, col: Color) =
    drawRect(color = col, topLeft = Offset(px + x, top), size = Size(w, h))
  // Needs at least one point, since pts[0] is read unconditionally. close() joins the last point
  // back to the first.
  fun poly(col: Color, vararg pts: Offset) {
    val p = Path().apply {
      moveTo(pts[0].x, pts[0].y)
      for (i in 1 until pts.size) lineTo(pts[i].x, pts[i].y)
      close()
    }
    drawPath(p, col)
  }
  fun circle(cx: Float, cy: Float, radius: Float, col: Color) =
    drawOval(col, Offset(px + cx - radius, top + cy - radius), Size(radius * 2, radius * 2))
  fun oval(cx: Float, cy: Float, ow: Float, oh: Float, col: Color) =
    drawOval(col, Offset(px + cx - ow / 2f, top + cy - oh / 2f), Size(ow, oh))

  // Within each branch, later shapes paint over earlier ones, so reordering changes what is
  // visible.
  when (type) {
    PaddleType.SMOOTH -> {
      r(0f, pw, Color(0xFF8E24AA)); r(0f, pw, Color(0xFFAB47BC))
      circle(pw / 2f, top + h / 2f, h * 0.5f, Color(0xFFE1BEE7))
      circle(pw / 2f, top + h / 2f, h * 0.32f, Color(0xFFF3E5F5))
      r(0f, pw, Color(0xFF6A1B9A))
    }
    PaddleType.CLASSIC -> {
      r(0f, h, Color(0xFF42A5F5))
      r(pw * 0.1f, pw * 0.8f, Color(0xFF1976D2))
      poly(Color(0xFF1565C0), Offset(h * 0.8f, top), Offset(pw * 0.25f, top), Offset(pw * 0.18f, top + h))
      poly(Color(0xFF1565C0), Offset(pw - h * 0.8f, top), Offset(pw * 0.75f, top), Offset(pw * 0.82f, top + h))
      r(h * 1.5f, pw * 0.35f, Color(0xFF64B5F6))
      r(pw * 0.5f, pw * 0.3f, Color(0xFF64B5F6))
      r(h * 0.3f, h * 0.7f, Color(0xFF0D47A1))
      r(pw - h * 1.0f, h * 0.7f, Color(0xFF0D47A1))
      r(pw * 0.15f, pw * 0.7f, Color(0xFFE3F2FD))
    }
    PaddleType.NINJA -> {
      r(0f, pw, Color(0xFF2E7D32))
      r(0f, h, Color(0xFF1B5E20))
      poly(Color(0xFF2E7D32), Offset(pw * 0.44f, top), Offset(pw * 0.56f, top), Offset(pw * 0.50f, top - h * 0.9f))
      poly(Color(0xFF2E7D32), Offset(pw * 0.30f, top), Offset(pw * 0.44f, top), Offset(pw * 0.37f, top - h * 0.7f))
      poly(Color(0xFF2E7D32), Offset(pw * 0.56f, top), Offset(pw * 0.70f, top), Offset(pw * 0.63f, top - h * 0.7f))
      circle(pw * 0.3f, top + h / 2f, h * 0.38f, Color(0xFF43A047))
      circle(pw * 0.7f, top + h / 2f, h * 0.38f, Color(0xFF43A047))
      circle(pw * 0.3f, top + h / 2f, h * 0.22f, Color.Black)
      circle(pw * 0.7f, top + h / 2f, h * 0.22f, Color.Black)
      circle(pw * 0.33f, top + h * 0.38f, h * 0.07f, Color.White)
      circle(pw * 0.73f, top + h * 0.38f, h * 0.07f, Color.White)
      r(pw * 0.48f, pw * 0.04f, Color(0xFF1B5E20))
      r(0f, h * 0.25f, Color(0xFF1B5E20)); r(pw - h * 0.25f, h * 0.25f, Color(0xFF1B5E20))
      circle(pw / 2f, top, pw * 0.022f, Color.Black)
    }
    PaddleType.BUTTERFLY -> {
      val wingA = Color(0xFFE91E63); val wingB = Color(0xFF9C27B0)
      val wingC = Color(0xFF2196F3); val wingD = Color(0xFF4CAF50)
      val cx = pw / 2f
      oval(cx - pw * 0.25f, top + h * 0.2f, pw * 0.25f, h * 0.6f, wingA)
      oval(cx + pw * 0.25f, top + h * 0.2f, pw * 0.25f, h * 0.6f, wingA)
      circle(cx - pw * 0.18f, top + h * 0.25f, pw * 0.07f, wingB)
      circle(cx + pw * 0.18f, top + h * 0.25f, pw * 0.07f, wingB)
      oval(cx - pw * 0.22f, top + h * 0.72f, pw * 0.18f, h * 0.44f, wingC)
      oval(cx + pw * 0.22f, top + h * 0.72f, pw * 0.18f, h * 0.44f, wingC)
      circle(cx - pw * 0.13f, top + h * 0.75f, pw * 0.05f, wingD)
      circle(cx + pw * 0.13f, top + h * 0.75f, pw * 0.05f, wingD)
      r(cx - pw * 0.022f, h * 0.92f, Color(0xFF3E2723))
      poly(Color(0xFF3E2723),
        Offset(cx - pw * 0.018f, top + h * 0.1f), Offset(cx, top - h * 0.2f), Offset(cx - pw * 0.05f, top - h * 0.2f))
      poly(Color(0xFF3E2723),
        Offset(cx + pw * 0.018f, top + h * 0.1f), Offset(cx, top - h * 0.2f), Offset(cx + pw * 0.05f, top - h * 0.2f))
    }
    PaddleType.CAKE -> {
      r(0f, pw, Color(0xFFF8BBD0))
      // Stripes go on indexes 0, 2 and 4, giving three light bands out of five segments.
      val segW = pw / 5f
      repeat(5) { i -> if (i % 2 == 0) r(i * segW, segW, Color(0xFFFCE4EC)) }
      r(0f, pw, Color(0xFFF48FB1))
      val capW = pw * 0.15f
      r(0f, capW, Color(0xFFF48FB1))
      r(pw - capW, capW, Color(0xFFF48FB1))
      val coreW = pw * 0.1f
      r(coreW, 2f, Color(0xFFE91E63))
      r(pw - coreW - 2f, 2f, Color(0xFFE91E63))
      r(0f, pw, Color(0xFFFCE4EC))
    }
  }
}
