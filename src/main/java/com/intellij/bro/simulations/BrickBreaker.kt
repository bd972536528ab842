/*
 * Runs a self-playing brick-breaker game inside a Compose canvas. A per-frame loop moves balls,
 * the paddle and falling power-ups, resolves hits against bricks, wall polygons and the paddle,
 * and steps through playing, level-clear and end-of-round phases. All game state lives in
 * remembered state holders created in BrickBreaker; the top-level helpers receive those holders as
 * parameters, and local wrapper functions bind them. A layout can only be loaded after the canvas
 * has been measured, because brick rects, the paddle position, the ball spawn point and the wall
 * collision geometry are all derived from canvas width and height. drawBrickBreakerScene reads the
 * same holders to paint each frame, and keyboard input switches between AI and manual control.
 */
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
import androidx.compose.ui.graphics.Brush
import com.intellij.bro.utils.BrickBreakerMapRect
import com.intellij.bro.utils.MapCell
import kotlin.math.max
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.intellij.bro.utils.BrickBreakerMaps
import kotlin.math.min
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.runtime.FloatState
import androidx.compose.runtime.IntState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.intellij.bro.utils.BrickBreakerMap
import androidx.compose.ui.unit.IntSize
import com.intellij.bro.utils.BrickBreakerMapBrickKind
import kotlin.math.ceil
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.TextMeasurer
import com.intellij.bro.utils.drawTimerBar
import androidx.compose.foundation.layout.height
import kotlinx.coroutines.delay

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

// Smallest play-area height that the ball speed scales with.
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
internal fun predictLanding(
  pos: Offset,
  vel: Offset,
  canvasW: Float,
  paddleTopY: Float,
  ballRadius: Float
): Pair<Float, Float> {
  // Length of the velocity vector, used to turn it into a unit direction so that the accumulated
  // path length is measured in pixels travelled rather than in seconds.
  val velDist = sqrt(vel.x * vel.x + vel.y * vel.y)

  // A ball with no velocity has no landing point; the huge path length makes the caller's
  // time-to-land effectively infinite, so the AI never thinks this ball is urgent.
  if (velDist == 0f) return Pair(pos.x, Float.MAX_VALUE)
  // Screen y grows downward, so a ball with vel.y <= 0 is rising or moving level and is not
  // predicted; the caller gets its current x back.
  if (vel.y <= 0f) return Pair(pos.x, Float.MAX_VALUE)

  var px = pos.x
  var py = pos.y
  // Unit direction components, so each step's dt below is a distance along the path.
  var dvx = vel.x / velDist
  var dvy = vel.y / velDist
  var pathLen = 0f
  var bounces = 0

  // At most 15 wall reflections are traced, which bounds the work when the ball moves almost
  // horizontally and would otherwise bounce many times before reaching the paddle line.
  while (py < paddleTopY && bounces < 15) {
    // Distance to the right wall, inset by the radius because the ball's edge touches the wall
    // before its center does. Only one of tRight and tLeft is finite for a given sign of dvx; if
    // dvx is zero both stay at MAX_VALUE, so the floor is always chosen.
    val tRight = if (dvx > 0f) (canvasW - ballRadius - px) / dvx else Float.MAX_VALUE
    val tLeft  = if (dvx < 0f) (ballRadius - px) / dvx else Float.MAX_VALUE
    // dvy is strictly positive here because of the earlier vel.y guard, so this division is never
    // by zero.
    val tFloor = (paddleTopY - py) / dvy
    // Advance to whichever surface is reached first. Example: px=100, py=200, dvx=0.6, dvy=0.8,
    // canvasW=1000, radius=10, paddleTopY=900 gives tRight=(990-100)/0.6≈1483 and
    // tFloor=700/0.8=875, so the floor wins, px becomes 100+0.6*875=625 and pathLen is 875. The
    // clamp at zero stops a ball that already sits past a wall from stepping backwards.
    val dt = minOf(tRight, tLeft, tFloor).coerceAtLeast(0f)
    pathLen += dt
    // Clamping absorbs float overshoot so the next iteration starts exactly on or inside the inset
    // walls.
    px = (px + dvx * dt).coerceIn(ballRadius, canvasW - ballRadius)
    py = (py + dvy * dt).coerceAtMost(paddleTopY)
    // Reaching the paddle line ends the trace without reflecting the direction.
    if (py >= paddleTopY) break
    // A side wall was hit first, so only the horizontal direction is mirrored; vertical motion
    // continues unchanged.
    dvx = -dvx
    bounces++
  }
  return Pair(px, pathLen)
}

/**
 * Maps a hue in degrees to an RGB color using the standard HSL sector formula with fixed chroma
 * 0.9 and a 0.05 lift on every channel. Callers pass col * 30, so neighbouring columns differ by
 * 30 degrees. Example: col 3 gives hue 90, h=1.5, x=0.9*(1-|1.5%2-1|)=0.45; sector 1 gives (0.45,
 * 0.9, 0), and adding 0.05 yields (0.5, 0.95, 0.05).
 */
private fun hslBlockColor(hue: Float): Color {
  val h = hue / 60f
  val c = 0.9f
  val x = c * (1 - abs(h % 2 - 1))
  val m = 0.05f
  // The sector index is clamped to 0..5, so hues of 360 or more use the last sector, while x keeps
  // following h modulo 2.
  val (r, g, b) = when (h.toInt().coerceIn(0, 5)) {
    0 -> Triple(c, x, 0f); 1 -> Triple(x, c, 0f); 2 -> Triple(0f, c, x)
    3 -> Triple(0f, x, c); 4 -> Triple(x, 0f, c); else -> Triple(c, 0f, x)
  }
  return Color(r + m, g + m, b + m)
}

// Shard descriptor: (angleDeg, wFrac, hFrac, spin)
private data class Shard(val angleDeg: Float, val wFrac: Float, val hFrac: Float, val spin: Float)

/**
 * Animates a broken brick as six rectangles flying outward from its center and spinning while they
 * fade. flashT runs from 1 at the moment of the break down to 0, so progress runs 0 to 1. A Random
 * seeded with breakSeed jitters each base angle by up to 12 degrees either way. Because the seed
 * is fixed for the brick, every frame of one animation rebuilds the same shard directions; an
 * unseeded generator would make the shards jump around on each frame.
 */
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
  val rng = Random(breakSeed)
  /**
   * Base angles are spread around the circle, sizes alternate between wide and tall fractions of
   * the brick, and spin is the total rotation in degrees reached at progress 1.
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
   * Shards travel up to 0.9 brick widths; for example, an 80 px wide brick at progress 0.5 moves
   * each shard 36 px from the center.
   */
  val flyDist = brickW * 0.90f * progress
  for (shard in shards) {
    val angle = shard.angleDeg * PI.toFloat() / 180f
    val sw = brickW * shard.wFrac
    val sh = brickH * shard.hFrac
    // Translation puts the shard's top-left corner so that the shard is centered on its flight
    // point; the rotation then pivots about the shard's own center in those local coordinates.
    withTransform({
      translate(cx + cos(angle) * flyDist - sw / 2f, cy + sin(angle) * flyDist - sh / 2f)
      rotate(shard.spin * progress, pivot = Offset(sw / 2f, sh / 2f))
    }) {
      drawRoundRect(color = color.copy(alpha = flashT), size = Size(sw, sh))
    }
  }
}

/**
 * Break animation in which the brick tile fades to gray during the first half, while a ring
 * expands from the center and a dot shrinks there. flashT runs from 1 down to 0 over the
 * animation.
 */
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
  // Example alpha values: flashT 1 gives 1, clamped to 0.9; flashT 0.75 gives 0.5; flashT 0.5 or
  // lower gives 0, so the tile is skipped.
  if (brickAlpha > 0f) {
    drawRoundRect(
      color = SimulationColors.brickBreakerFlashGray.copy(alpha = brickAlpha),
      topLeft = Offset(brickX, brickY), size = Size(brickW, brickH),
      cornerRadius = CornerRadius(BRICK_CORNER)
    )
  }

  // The ring radius grows to 1.3 brick widths while the stroke thins with flashT. The radius is
  // zero at the start and the stroke is zero at the end, and the guard skips drawing in both
  // cases.
  val ringRadius = brickW * 1.3f * progress
  val ringAlpha = flashT.coerceIn(0f, 1f)
  val strokeW = brickH * 0.30f * flashT
  if (ringRadius > 0f && strokeW > 0f) {
    drawCircle(color = color.copy(alpha = ringAlpha * 0.75f), radius = ringRadius,
               center = Offset(cx, cy), style = Stroke(width = strokeW))
    // A fainter, thinner ring drawn just outside the main one.
    drawCircle(color = color.copy(alpha = ringAlpha * 0.25f), radius = ringRadius + strokeW,
               center = Offset(cx, cy), style = Stroke(width = strokeW * 0.5f))
  }
  val dotRadius = brickH * 0.45f * flashT
  if (dotRadius > 0f) {
    drawCircle(color = color.copy(alpha = ringAlpha * 0.5f), radius = dotRadius, center = Offset(cx, cy))
  }
}


private enum class PowerUpType { BOMB, FRAGILE_BRICKS }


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

/**
 * Break animation with eight dots flying out at 45-degree steps, starting straight up (-90 degrees
 * in screen coordinates). Each dot has a faint halo 2.2 times its radius, and both the dots and
 * the halos shrink and fade with flashT.
 */
private fun DrawScope.drawBrickBreakParticleBurst(
  brickX: Float, brickY: Float, brickW: Float, brickH: Float,
  color: Color, flashT: Float,
) {
  val cx = brickX + brickW / 2f
  val cy = brickY + brickH / 2f
  val progress = 1f - flashT
  val alpha = flashT.coerceIn(0f, 1f)
  val maxDist = brickW * 1.5f * progress
  for (i in 0 until 8) {
    val angle = (i * 45f - 90f) * PI.toFloat() / 180f
    // Distance factors cycle through 0.75, 0.875 and 1.0 by i % 3, so the burst is slightly
    // uneven; for example, i=4 uses 0.875 of maxDist.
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

  // The gray overlay has alpha 0.9 at the start (1.1 clamped) and reaches 0 once flashT falls to
  // 0.45, so it disappears a little before the midpoint.
  val flashAlpha = (flashT * 2f - 0.9f).coerceIn(0f, 0.9f)
  if (flashAlpha > 0f) {
      drawRoundRect(
        SimulationColors.brickBreakerFlashGray.copy(alpha = flashAlpha),
        topLeft = Offset(brickX, brickY), size = Size(brickW, brickH),
        cornerRadius = CornerRadius(10f)
      )
  }
}

/**
 * Color for break animations and for tinting the ball on a hit. Fragile bricks get a fixed color;
 * every other brick uses the HSL hue of its column, whichever color mode the bricks are drawn in.
 */
private fun brickHitColor(brick: Brick): Color =
  when {
    brick.kind == BrickKind.FRAGILE -> SimulationColors.brickBreakerFragileHit
    else -> hslBlockColor(brick.col * 30f)
  }

// Hash of the cell coordinates, used to vary the look of each sturdy brick.
private fun sturdyVisualSeed(cell: MapCell): Int =
  (cell.x * 73856093) xor (cell.y * 19349663) xor 0x5f3759df

/**
 * Gray shell color that darkens as the maximum health rises: maxHealth 1 gives channel 0.34, and
 * 10 gives 0.18. Values outside 1..10 are clamped. Example: maxHealth 4 gives darkness 3/9≈0.333
 * and channel ≈0.287.
 */
private fun sturdyShellColor(maxHealth: Int): Color {
  val darkness = ((maxHealth.coerceIn(1, 10) - 1) / 9f).coerceIn(0f, 1f)
  val channel = 0.34f - darkness * 0.16f
  return Color(channel, channel, channel)
}

/**
 * Shell overlay alpha. It is 0 for single-health bricks, which therefore get no shell, 0.4 at
 * maxHealth 2, and rises linearly to 0.9 at 10. Example: maxHealth 6 gives progress 0.5 and alpha
 * 0.65.
 */
private fun sturdyShellOverlayAlpha(maxHealth: Int): Float {
  if (maxHealth <= 1) return 0f
  val progress = ((maxHealth.coerceIn(2, 10) - 2) / 8f).coerceIn(0f, 1f)
  return 0.4f + progress * 0.5f
}

/**
 * Fraction of the shell that is cracked. Example: maxHealth 5 and currentHealth 3 give 2/4 = 0.5.
 * The result is 0 once health reaches 1, matching drawSturdyShell, which stops drawing the shell
 * at that point.
 */
private fun sturdyCrackProgress(currentHealth: Int, maxHealth: Int): Float =
  if (maxHealth <= 1 || currentHealth <= 1) 0f
  else ((maxHealth - currentHealth).toFloat() / (maxHealth - 1)).coerceIn(0f, 1f)

/**
 * Power-up kinds without a dedicated color, which are the multi-ball kinds, fall to the first neon
 * palette entry.
 */
private fun powerUpColor(kind: PowerUpKind): Color =
  when (kind) {
    PowerUpKind.BALL_BIG -> SimulationColors.brickBreakerPowerUpBallBig
    PowerUpKind.BALL_SMALL -> SimulationColors.brickBreakerPowerUpBallSmall
    PowerUpKind.FRAGILE_BREAK -> SimulationColors.brickBreakerFragilePowerUp
    else -> SimulationColors.neonPalette[0]
  }

/**
 * Distance to push the ball out along one axis. penetration is the center's offset to the closest
 * rect point on that axis, so radius - |penetration| is the overlap, and 1 px more places the ball
 * just clear. The sign depends only on which side of the rect's leading edge the center lies.
 * Example: radius 10, dx=-4 and a center left of rect.x give -7.
 */
private fun collisionNudge(axisPosition: Float, rectEdge: Float, penetration: Float, radius: Float): Float {
  val correction = radius - abs(penetration) + 1f
  return if (axisPosition < rectEdge) -correction else correction
}

// Reflects the ball along the axis with the larger offset and pushes it out of the brick on that axis.
private fun bounceBallOffBrick(ball: Ball, rect: BrickBreakerMapRect, dx: Float, dy: Float, ballRadius: Float) {
  // Ties go to the horizontal axis. A center inside the rect has dx=dy=0 and is therefore
  // reflected horizontally and pushed right by radius + 1.
  if (abs(dx) >= abs(dy)) {
    ball.vel = ball.vel.copy(x = -ball.vel.x)
    ball.pos = ball.pos.copy(x = ball.pos.x + collisionNudge(ball.pos.x, rect.x, dx, ballRadius))
  } else {
    ball.vel = ball.vel.copy(y = -ball.vel.y)
    ball.pos = ball.pos.copy(y = ball.pos.y + collisionNudge(ball.pos.y, rect.y, dy, ballRadius))
  }
}

/**
 * Paints a breakable or sturdy brick's base. HSL mode draws a 70% column-colored fill plus a faint
 * halo 2 px wider on each side. The other mode uses a single gradient brush shared by all bricks
 * so the colors span the whole block. A non-HSL mode requires a non-null brush; the !! throws
 * otherwise.
 */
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
    drawRoundRect(
      brush = brickGradientBrush!!, topLeft = Offset(rect.x, rect.y),
      size = Size(rect.width, rect.height), cornerRadius = CornerRadius(10f),
      alpha = 0.8f
    )
  }
}

/**
 * Draws an indestructible cell as red masonry: two courses of bricks separated by mortar lines,
 * with vertical joints offset between the rows. The scene disables the left or right edge groove
 * when a neighbouring wall cell continues, so adjacent cells read as one continuous wall. The
 * optional noise patches come from a seeded Random, so the texture is stable across frames.
 */
private fun DrawScope.drawIndestructibleBrick(
  rect: BrickBreakerMapRect,
  showLeftBorder: Boolean = true,
  showRightBorder: Boolean = true,
  addSurfaceNoise: Boolean = false,
  seed: Int = 0,
) {
  val red = SimulationColors.brickRed
  val origin = Offset(rect.x, rect.y)
  drawRect(red, origin, Size(rect.width, rect.height))

  val w = rect.width
  val h = rect.height
  val halfH = h / 2f

  // Subtle surface noise/texture on brick face (near-imperceptible)
  if (addSurfaceNoise) {
    val rng = Random(seed)
    repeat(4) {
      // Patch origins are inset by their minimum size so that they start inside the tile.
      val nx = origin.x + rng.nextFloat() * (w - 6f)
      val ny = origin.y + rng.nextFloat() * (h - 5f)
      val nw = 6f + rng.nextFloat() * 9f
      val nh = 4f + rng.nextFloat() * 5f
      val isHighlight = rng.nextBoolean()
      val patchAlpha = 0.04f
      drawRect(
        if (isHighlight) SimulationColors.brickBreakerHighlight.copy(alpha = patchAlpha)
        else SimulationColors.brickBreakerShadow.copy(alpha = patchAlpha),
        Offset(nx, ny), Size(nw, nh)
      )
    }
  }

  // Top border: 1px mortar line
  drawRect(
    SimulationColors.mortarBeige.copy(alpha = 0.85f),
    origin, Size(w, 1f)
  )
  // Mortar groove after row 1 (between row 1 and row 2)
  drawHGroove(this, origin.x, origin.y + halfH - 1f, w)
  // Bottom border: 1px mortar line
  drawRect(
    SimulationColors.mortarBeige.copy(alpha = 0.85f),
    Offset(origin.x, origin.y + h - 1f), Size(w, 1f)
  )

  // Vertical grooves between bricks, offset between the two rows
  val colW = w / 3f
  // Left vertical edge groove
  if (showLeftBorder) drawVGroove(origin.x, origin.y, h)
  // Upper row groove at one third, lower row groove at two thirds
  drawVGroove(origin.x + colW, origin.y, halfH)
  // The lower row's joint sits at two thirds of the width and the upper row's at one third, giving
  // the staggered bond.
  drawVGroove(origin.x + w * (2f / 3f), origin.y + halfH, halfH)
  // Right vertical edge groove
  if (showRightBorder) drawVGroove(origin.x + w - 3f, origin.y, h)
}

/**
 * Draws a line ending in a filled triangular head at end. The shaft stops one head length short of
 * the tip so the line does not poke through the triangle. Example: strokeWidth 2 gives a head 5.2
 * px long and 3 px wide on each side. Near-zero lengths return early, because the unit direction
 * below divides by the distance.
 */
private fun DrawScope.drawArrow(
  start: Offset,
  end: Offset,
  color: Color,
  strokeWidth: Float,
) {
  val delta = end - start
  val distance = delta.getDistance()
  if (distance <= 0.001f) return

  val head = delta / distance
  // Unit vector perpendicular to the arrow, used to spread the head's two base corners.
  val side = Offset(-head.y, head.x)
  val headLength = strokeWidth * 2.6f
  val headWidth = strokeWidth * 1.5f

  val lineEnd = end - head * headLength
  drawLine(color, start, lineEnd, strokeWidth)

  val p1 = lineEnd + side * headWidth
  val p2 = lineEnd - side * headWidth
  val arrowPath = Path().apply {
    moveTo(end.x, end.y)
    lineTo(p1.x, p1.y)
    lineTo(p2.x, p2.y)
    close()
  }
  drawPath(arrowPath, color)
}

/**
 * Glass-like brick: a radial gradient centered slightly above the middle, an outer highlight
 * stroke, a second outline inset by 1.5 px and a diagonal glint line.
 */
private fun DrawScope.drawFragileBrick(rect: BrickBreakerMapRect) {
    val topLeft = Offset(rect.x, rect.y)
    val brickSize = Size(rect.width, rect.height)
    val corner = CornerRadius(10f, 10f)

    val gradient = Brush.radialGradient(
        colors = listOf(
            SimulationColors.brickBreakerHighlight.copy(alpha = 0.2f),
            SimulationColors.glassBlue.copy(alpha = 0.55f),
            SimulationColors.brickBreakerTransparent
        ),
        center = Offset(rect.x + rect.width * 0.5f, rect.y + rect.height * 0.45f),
        radius = max(rect.width, rect.height)
    )

    drawRoundRect(
        brush = gradient,
        topLeft = topLeft,
        size = brickSize,
        cornerRadius = corner,
        alpha = 0.95f
    )
    drawRoundRect(
        color = SimulationColors.brickBreakerHighlight.copy(alpha = 0.45f),
        topLeft = topLeft,
        size = brickSize,
        cornerRadius = corner,
        style = Stroke(width = 1.5f)
    )

    val innerStroke = SimulationColors.brickBreakerFragileOutline
    // The inset size is clamped at zero so very small rects never get a negative size.
    drawRoundRect(
        color = innerStroke,
        topLeft = Offset(rect.x + 1.5f, rect.y + 1.5f),
        size = Size((rect.width - 3f).coerceAtLeast(0f), (rect.height - 3f).coerceAtLeast(0f)),
        cornerRadius = corner,
        style = Stroke(width = 1f)
    )

    drawLine(
        color = SimulationColors.brickBreakerHighlight.copy(alpha = 0.28f),
        start = Offset(rect.x + rect.width * 0.18f, rect.y + rect.height * 0.28f),
        end = Offset(rect.x + rect.width * 0.82f, rect.y + rect.height * 0.62f),
        strokeWidth = 1.2f
    )
}

/**
 * Power-up icon with a plus sign left of center and one to three dots to the right. A ballCount of
 * 1 or 2 gives one dot or a vertical pair; any other count draws a triangle of three dots.
 */
private fun DrawScope.drawMultiBallPowerUp(
    center: Offset,
    size: Float,
    color: Color,
    ballCount: Int
) {
    val half = size / 2f
    val plusCenter = Offset(center.x - half * 0.5f, center.y)
    val plusSize = size * 0.14f
    val lineWidth = size * 0.08f
    drawLine(
        color = color,
        start = Offset(plusCenter.x - plusSize, plusCenter.y),
        end = Offset(plusCenter.x + plusSize, plusCenter.y),
        strokeWidth = lineWidth
    )
    drawLine(
        color = color,
        start = Offset(plusCenter.x, plusCenter.y - plusSize),
        end = Offset(plusCenter.x, plusCenter.y + plusSize),
        strokeWidth = lineWidth
    )

    val ballRadius = size * 0.1f
    val ballOffset = half * 0.2f
    val baseX = center.x + ballOffset
    val ballCenters = when (ballCount) {
        1 -> listOf(Offset(baseX, center.y))
        2 -> listOf(
            Offset(baseX, center.y - size * 0.17f),
            Offset(baseX, center.y + size * 0.17f)
        )
        else -> listOf(
            Offset(baseX, center.y + size * 0.2f),
            Offset(baseX + size * 0.3f, center.y + size * 0.2f),
            Offset(baseX + size * 0.15f, center.y - size * 0.14f)
        )
    }
    ballCenters.forEach { ballCenter ->
        drawCircle(color = color, radius = ballRadius, center = ballCenter)
    }
}

// Helper function to draw scale power-up icon
private fun DrawScope.drawScalePowerUp(
    center: Offset,
    size: Float,
    color: Color,
    expand: Boolean
) {
    val targetRadius = size * 0.1f

    // Draw small circle in center
    drawCircle(
        color = color,
        radius = targetRadius,
        center = center
    )

    val cornerOffset = size * 0.3f
    val tipInset = size * 0.1f
    val arrowStroke = size * 0.05f

    // One arrow per diagonal, between a corner and a point just off the center
    val corners = listOf(
        Offset(center.x - cornerOffset, center.y - cornerOffset),
        Offset(center.x + cornerOffset, center.y - cornerOffset),
        Offset(center.x - cornerOffset, center.y + cornerOffset),
        Offset(center.x + cornerOffset, center.y + cornerOffset)
    )

    // Each arrow runs along a diagonal between a corner and a point tipInset off the center.
    // Example: size 40 puts the corners at ±12 px and the inner points at ±4 px.
    corners.forEach { corner ->
        val towardCenter = Offset(
            center.x + (if (corner.x < center.x) -tipInset else tipInset),
            center.y + (if (corner.y < center.y) -tipInset else tipInset)
        )

        // For expand: point outward to the corner; for contract: point inward to the center
        val start = if (expand) towardCenter else corner
        val end = if (expand) corner else towardCenter

        drawArrow(start, end, color, arrowStroke)
    }
}

// Helper function to draw fragile break power-up icon
private fun DrawScope.drawFragileBreakPowerUp(
    center: Offset,
    size: Float,
    color: Color
) {
    // The icon is a square 0.8 times the icon size, with a translucent glow, a fill, an outline
    // and a jagged crack from the top edge to the bottom edge.
    val halfW = size * 0.4f
    val halfH = size * 0.4f
    val rectTopLeft = Offset(
        center.x - halfW,
        center.y - halfH
    )
    val rectSize = Size(halfW * 2, halfH * 2)

    // Draw rounded rectangle with glow
    drawRoundRect(
        color = color.copy(alpha = 0.2f),
        topLeft = Offset(rectTopLeft.x - 2, rectTopLeft.y - 2),
        size = Size(rectSize.width + 4, rectSize.height + 4),
        cornerRadius = CornerRadius(6f, 6f)
    )

    drawRoundRect(
        color = color.copy(alpha = 0.2f),
        topLeft = rectTopLeft,
        size = rectSize,
        cornerRadius = CornerRadius(5f, 5f)
    )

    // Draw a rounded rectangle with cracks (fragile look)
    drawRoundRect(
        color = color,
        topLeft = rectTopLeft,
        size = rectSize,
        cornerRadius = CornerRadius(5f, 5f),
        style = Stroke(width = 1.8f)
    )

    val crack = Path().apply {
        // Main vertical crack
        moveTo(center.x, center.y - halfH)
        lineTo(center.x - size * 0.06f, center.y - size * 0.06f)
        lineTo(center.x + size * 0.02f, center.y - size * 0.01f)
        lineTo(center.x - size * 0.05f, center.y + halfH)
    }

    drawPath(
        path = crack,
        color = color,
        style = Stroke(width = 2f)
    )
}

/**
 * Hosts the game and its loop. playbackSpeed scales the frame time, and a value of 0 or less
 * freezes the game. onCycleComplete fires after each level clear and after each end-of-round
 * delay. The game starts in AI mode on a random layout. M switches to manual control, arrows or
 * A/D move the paddle, Space pauses manual play, and R or Enter jumps to the next layout.
 */
@Composable
fun BrickBreaker(
  modifier: Modifier = Modifier,
  playbackSpeed: Float = 1f,
  onCycleComplete: () -> Unit = {},
) {
  // The game loop is launched once with LaunchedEffect(Unit). rememberUpdatedState lets it see the
  // latest speed and callback without restarting the loop, which would otherwise capture only the
  // first values.
  val currentPlaybackSpeed by rememberUpdatedState(playbackSpeed)
  val currentOnCycleComplete by rememberUpdatedState(onCycleComplete)

  val requester = remember { FocusRequester() }
  val interactionSource = remember { MutableInteractionSource() }

  // Snapshot lists, so adding or removing balls, bricks, power-ups or trail points invalidates the
  // canvas that reads them.
  val balls = remember { mutableStateListOf<Ball>() }
  val bricks = remember { mutableStateListOf<Brick>() }
  val powerUps = remember { mutableStateListOf<PowerUp>() }
  val trail = remember { mutableStateListOf<Offset>() }

  // Each value is kept both as a holder, which is passed to the helpers, and as a by-delegate used
  // locally; both read and write the same state.
  val wallCollisionsState = remember { mutableStateOf<List<WallCollision>>(emptyList()) }
  var wallCollisions by wallCollisionsState

  val paddleXState = remember { mutableFloatStateOf(0f) }
  var paddleX by paddleXState
  // Layout numbers are 1-based and run from 1 to the number of maps; nextInt's upper bound is
  // exclusive, and mapForLayout subtracts one.
  val currentLayoutState = remember { mutableIntStateOf(Random.nextInt(1, BrickBreakerMaps.all.size + 1)) }
  var currentLayout by currentLayoutState
  val phaseState = remember { mutableStateOf(GamePhase.PLAYING) }
  var phase by phaseState
  val timeLeftState = remember { mutableFloatStateOf(TOTAL_TIME) }
  var timeLeft by timeLeftState
  // Counts down how long the level-clear flash or the end-of-round pause still lasts.
  var phaseTimer by remember { mutableFloatStateOf(0f) }
  val ballColorState = remember { mutableStateOf(SimulationColors.neonPalette[0]) }
  var ballColor by ballColorState
  val paddleGradientState = remember { mutableStateOf(SimulationColors.gradientPresets.random()) }
  var paddleGradient by paddleGradientState
  val brickColorModeState = remember { mutableStateOf(BrickColorMode.entries.random()) }
  var brickColorMode by brickColorModeState
  val brickGradientState = remember { mutableStateOf(SimulationColors.gradientPresets.random()) }
  var brickGradient by brickGradientState
  val bricksDestroyedCountState = remember { mutableIntStateOf(0) }
  var bricksDestroyedCount by bricksDestroyedCountState
  val breakAnimationState = remember { mutableStateOf(BreakAnimation.entries.random()) }
  var breakAnimation by breakAnimationState
  // Canvas size in pixels, zero until onSizeChanged runs. Until then no layout is loaded, so both
  // the ball and brick lists are empty and the game-over and level-clear checks cannot fire.
  val wState = remember { mutableFloatStateOf(0f) }
  var w by wState
  val hState = remember { mutableFloatStateOf(0f) }
  var h by hState
  // Size the current positions were laid out for. A width of 0 means no layout has been loaded
  // yet.
  var layoutForWidth by remember { mutableFloatStateOf(0f) }
  var layoutForHeight by remember { mutableFloatStateOf(0f) }
  val isAiModeState = remember { mutableStateOf(true) }
  var isAiMode by isAiModeState
  val isLocallyPausedState = remember { mutableStateOf(false) }
  var isLocallyPaused by isLocallyPausedState
  var moveLeftPressed by remember { mutableStateOf(false) }
  var moveRightPressed by remember { mutableStateOf(false) }
  // Fragile bricks broken since Fragile Bricks was activated; five of them turn the survivors back
  // into walls.
  val fragileBricksDestroyedState = remember { mutableIntStateOf(0) }
  var fragileBricksDestroyed by fragileBricksDestroyedState

  val textMeasurer = rememberTextMeasurer()

  // The game's helpers take the state holders; these local forms pass them in.
  fun currentMap() = currentMap(currentLayoutState)
  fun paddleSpeed() = wState.paddleSpeed(bricksDestroyedCountState)
  fun loadLayout(layout: Int) =
    loadLayout(bricks, balls, powerUps, trail, fragileBricksDestroyedState, currentLayoutState, wState, hState, wallCollisionsState, paddleXState, layout)
  fun rebuildWallCollisions() = rebuildWallCollisions(bricks, currentLayoutState, wState, hState, wallCollisionsState)
  fun destroyBrick(brick: Brick) = destroyBrick(
    ballColorState, bricks, fragileBricksDestroyedState, currentLayoutState, wState, hState, wallCollisionsState, bricksDestroyedCountState, powerUps, brick,
  )
  fun damageSturdyBrick(brick: Brick) = damageSturdyBrick(
    ballColorState, bricks, fragileBricksDestroyedState, currentLayoutState, wState, hState, wallCollisionsState, bricksDestroyedCountState, powerUps, brick,
  )
  fun applyPowerUp(kind: PowerUpKind) =
    applyPowerUp(balls, paddleXState, hState, bricks, fragileBricksDestroyedState, currentLayoutState, wState, wallCollisionsState, kind)
  fun appendTrailPoint(position: Offset) = appendTrailPoint(trail, wState, hState, position)

  // Autofocus so keyboard input works immediately
  LaunchedEffect(Unit) { requester.requestFocus() }

  // Game loop: advances the simulation once per frame
  LaunchedEffect(Unit) {
    // The first frame's timestamp becomes the baseline, so the first step does not include the
    // time before the loop started.
    var lastNanos = withFrameNanos { it }
    while (true) {
      withFrameNanos { nanos ->
        val rawDt = (nanos - lastNanos) / 1_000_000_000f
        lastNanos = nanos
        // Game time for this frame, capped at 50 ms. Example: 60 fps at speed 2 gives about 0.033
        // s, while a 0.5 s stall at speed 1 is capped to 0.05 s, so a single step never moves
        // objects very far.
        val eff = (rawDt * currentPlaybackSpeed).coerceAtMost(0.05f)
        // A non-positive step, from zero or negative playback speed or a repeated timestamp,
        // advances nothing, not even the timer.
        if (eff <= 0f) return@withFrameNanos

        when (phase) {
          GamePhase.PLAYING -> {
            timeLeft -= eff
            if (timeLeft <= 0f) {
              // Running out of time uses the same end-of-round path as losing or clearing every
              // layout.
              timeLeft = 0f; phase = GamePhase.TIME_UP; phaseTimer = OUTCOME_DISPLAY_TIME
              return@withFrameNanos
            }

            val map = currentMap()
            val pw = paddleWidth(w)
            val ph = paddleHeight(h)
            val ps = paddleSpeed()
            // Catch box size for power-ups, and their fall speed of 20% of the canvas height per
            // second.
            val powerUpSize = min(w, h) * 0.03f
            val puSpeed = h * 0.2f
            val paddleTopY = paddleTop(h)
            val playH = playAreaHeight(h)
            val elapsed = (TOTAL_TIME - timeLeft).coerceAtLeast(0f)
            // Time multiplier that rises linearly from 1 to 1.6 over the round; for example, 60 s
            // elapsed of 120 gives 1.3.
            val timeSpeedMult = 1f + (elapsed / TOTAL_TIME) * 0.6f
            // Base speed scaled by play-area height, clamped to 100..1500; for example, a play
            // height of 750 gives 280 px/s. Here it only sizes the destruction bonus, since each
            // ball gets its own speed from ball.speed.
            val baseSpeed = BASE_BALL_SPEED * (playH.coerceIn(MIN_SPEED_HEIGHT, BALL_HEIGHT_REFERENCE) / BALL_HEIGHT_REFERENCE)
            // Integer division makes the bonus step up every 5 destroyed bricks; 12 bricks give 2
            // steps, or 20% of baseSpeed.
            val bonusSpeed = (bricksDestroyedCount / 5) * baseSpeed * 0.1f

            // A local pause applies only in manual mode; the AI keeps playing unless the playback
            // speed stops everything.
            val isEffectivelyPaused = (!isAiMode && isLocallyPaused) || currentPlaybackSpeed <= 0f
            if (isEffectivelyPaused) return@withFrameNanos

            // Find the deepest (most urgent) ball and nearest falling power-up
            val deepestBall = balls.maxByOrNull { it.pos.y }
            val nearestPowerUp = powerUps.maxByOrNull { it.pos.y }

            // AI takes control of the paddle. Priority:
            //  1. Chase the nearest falling power-up if it'll arrive before the ball
            //  2. Otherwise seek the ball's landing X
            if (isAiMode) {
              // With both a ball and a power-up, the AI compares arrival times: it chases the
              // power-up only if it arrives first and the paddle can still get back to the ball's
              // landing x afterwards.
              val targetX = if (deepestBall != null && nearestPowerUp != null) {
                val (ballLandingX, ballPathLen) = predictLanding(deepestBall.pos, deepestBall.vel, w, paddleTopY, deepestBall.radius(w))
                val ballSpd = (deepestBall.speed(playH) + bonusSpeed) * timeSpeedMult
                val ballTimeToLand = if (ballSpd > 0f) ballPathLen / ballSpd else Float.MAX_VALUE
                // Power-ups fall straight down at constant speed, so the time is the vertical gap
                // over the speed; a power-up already below the paddle top gives a negative time.
                val puTimeToLand = (paddleTopY - nearestPowerUp.pos.y) / puSpeed
                if (puTimeToLand < ballTimeToLand) {
                  val bufferTime = ballTimeToLand - puTimeToLand
                  // Check the paddle can actually reach the power-up in time
                  val paddleCanReach = abs(ballLandingX - nearestPowerUp.pos.x) <= ps * bufferTime
                  if (paddleCanReach) nearestPowerUp.pos.x else ballLandingX
                } else ballLandingX
              } else if (deepestBall != null) {
                predictLanding(deepestBall.pos, deepestBall.vel, w, paddleTopY, deepestBall.radius(w)).first
              } else {
                // With no balls the paddle follows a power-up if there is one; otherwise targetX
                // is null and the paddle stays still.
                nearestPowerUp?.pos?.x
              }
              // The move is capped at ps * eff per frame, so the AI moves at the same top speed as
              // manual play.
              targetX?.let { target ->
                val diff = target - paddleX
                // Clamp max movement per frame to the paddle speed
                paddleX += diff.coerceIn(-ps * eff, ps * eff)
              }
            }
            else {
              // Holding both keys, or neither, leaves the paddle still.
              val manualDir = when {
                moveLeftPressed && !moveRightPressed -> -1f
                moveRightPressed && !moveLeftPressed -> 1f
                else -> 0f
              }
              paddleX += manualDir * ps * eff
            }

            // Keeps the whole paddle on the canvas.
            paddleX = paddleX.coerceIn(pw / 2, w - pw / 2)

            // Move balls
            val ballsToRemove = mutableListOf<Ball>()
            for (ball in balls) {
              val radius = ball.radius(w)
              val ballSpd = ball.speed(playH)
              // The stored velocity only supplies the direction; its magnitude is replaced every
              // frame by the ball's speed plus the bonus. A zero velocity sends the ball straight
              // up.
              val unitVel = ball.vel.run {
                val len = getDistance()
                if (len > 0f) this / len else Offset(0f, -1f) // default: straight up
              }
              // Distance this frame is (per-ball speed + bonus) * time multiplier * eff.
              ball.pos += unitVel * (ballSpd + bonusSpeed) * timeSpeedMult * eff

              // Side walls
              if (ball.pos.x - radius <= 0f || ball.pos.x + radius >= w) {
                // The ball is reflected and clamped back inside the walls so the same wall does
                // not trigger again next frame.
                ball.vel = Offset(-ball.vel.x, ball.vel.y)
                ball.pos = ball.pos.copy(x = ball.pos.x.coerceIn(radius, w - radius))
              }
              // Top wall
              if (ball.pos.y - radius <= 0f) {
                ball.vel = Offset(ball.vel.x, -ball.vel.y)
                // Only the lower bound of this clamp matters at the top wall; it puts the ball's
                // edge exactly at y=0.
                ball.pos = ball.pos.copy(y = ball.pos.y.coerceIn(radius, h - radius))
              }
              // Ball fell off bottom — remove it
              if (ball.pos.y > h + radius) {
                // Balls are collected and removed after the loop, which avoids modifying the list
                // while iterating it.
                ballsToRemove.add(ball)
                continue
              }

              // Hit bricks by circle-rect proximity collision
              var ballHitSomething = false
              // A ball can hit at most one brick per frame; once ballHitSomething is set, the
              // remaining bricks are skipped.
              for (brick in bricks) {
                if (brick.destroyed || ballHitSomething) continue
                // Indestructible bricks are skipped here
                if (brick.kind == BrickKind.INDESTRUCTIBLE) continue
                // Rects are recomputed from the map and the current canvas size, so bricks follow
                // resizes without storing pixel positions.
                val rect = map.cellRect(w, h, brick.cell)
                // Find closest point on rect boundary to ball center
                val closestX = ball.pos.x.coerceIn(rect.x, rect.x + rect.width)
                val closestY = ball.pos.y.coerceIn(rect.y, rect.y + rect.height)
                val distX = ball.pos.x - closestX
                val distY = ball.pos.y - closestY
                val distSq = distX * distX + distY * distY

                // The circle overlaps the rect when the nearest point lies within one radius of
                // the center.
                if (distSq < radius * radius) {
                  // The ball is bounced before the brick is damaged, so the reflection uses the
                  // collision just found.
                  bounceBallOffBrick(ball, rect, distX, distY, radius)

                  // Sturdy bricks are damaged; other bricks are destroyed
                  if (brick.kind == BrickKind.STURDY) {
                    damageSturdyBrick(brick)
                  } else {
                    destroyBrick(brick)
                  }

                  ballHitSomething = true
                }
              }

              // Bounce off wall collision segments
              if (!ballHitSomething) {
                // Among all wall segments within reach, only the one nearest the ball center is
                // used to push the ball out and reflect it.
                var bestNormal: Offset? = null
                var bestPenetration = 0f
                var bestDist = Float.MAX_VALUE
                // Extra margin added on top of the ball-radius penetration so the
                // ball always ends up clearly on the outside, never exactly on the
                // boundary.
                val WALL_SAFETY_MARGIN = 1f
                for (wall in wallCollisions) {
                  val inside = wall.contains(ball.pos)
                  // Check each boundary segment of this wall polygon individually
                  for (seg in wall.boundarySegments) {
                    val ab = seg.end - seg.start
                    val abLenSq = ab.x * ab.x + ab.y * ab.y
                    if (abLenSq <= 0f) continue
                    val ap = ball.pos - seg.start
                    // Projection of the ball onto the segment, clamped to its ends. Example:
                    // segment (0,0)-(100,0), ball at (30,8): t=0.3, closest point (30,0), dist 8.
                    // With radius 10 the penetration is 10-8+1=3 along the segment's normal.
                    val t = ((ap.x * ab.x + ap.y * ab.y) / abLenSq).coerceIn(0f, 1f)
                    val closest = seg.start + ab * t
                    val diff = ball.pos - closest
                    val dist = diff.getDistance()
                    if (inside || dist < radius) {
                      val normal = when {
                        // Ball sitting inside the wall: push out along the segment's outward normal
                        inside -> seg.outwardNormal
                        // Ball outside the wall: push back along the perpendicular from closest point
                        dist > 0.001f -> diff / dist
                        else -> seg.outwardNormal
                      }
                      // Inside a wall the ball must travel its full radius beyond the nearest
                      // edge; outside it needs only the overlap. Both include the 1 px margin.
                      val penetration = if (inside) (radius + dist + WALL_SAFETY_MARGIN) else (radius - dist + WALL_SAFETY_MARGIN)
                      // Ties keep the first segment found.
                      if (dist < bestDist) {
                        bestDist = dist
                        bestNormal = normal
                        bestPenetration = penetration
                      }
                    }
                  }
                }
                bestNormal?.let { normal ->
                  val dotVN = ball.vel.x * normal.x + ball.vel.y * normal.y
                  // The velocity is reflected only when the ball moves into the surface (negative
                  // dot product); a ball already moving away is pushed out but keeps its
                  // direction.
                  if (dotVN < 0f) {
                    ball.vel -= normal * (2f * dotVN)
                  }
                  // Always push outward along the surface normal, computed consistently above.
                  ball.pos += normal * bestPenetration
                }
              }

              // Hit paddle — only while moving down, with random deflection to avoid repetitive loops
              val pL = paddleX - pw / 2
              // The paddle rect spans pw around paddleX, from paddleTopY down by ph.
              val pR = pL + pw
              val closestPX = ball.pos.x.coerceIn(pL, pR)
              val closestPY = ball.pos.y.coerceIn(paddleTopY, paddleTopY + ph)
              val pdx = ball.pos.x - closestPX
              val pdy = ball.pos.y - closestPY
              val pdistSq = pdx * pdx + pdy * pdy

              // The same circle-rect overlap test as for bricks.
              if (pdistSq < radius * radius) {
                // Only descending balls bounce, so a ball rising through the paddle area is not
                // sent back down.
                if (ball.vel.y > 0f) {
                  // Hit position runs from -1 at the left end to 1 at the right end, giving angles
                  // from 140 down to 40 degrees; for example, hitPos 0.5 gives 65 degrees, up and
                  // to the right.
                  val hitPos = ((ball.pos.x - paddleX) / (pw / 2)).coerceIn(-1f, 1f)
                  var angleDeg = 90f - hitPos * 50f
                  // Anti-repetition: if angle is too close to straight up, force a big deflection
                  if (abs(angleDeg - 90f) < 12f) {
                    val random = 12f + Random.nextFloat() * 38f
                    angleDeg = if (Random.nextBoolean()) 90f + random else 90f - random
                  }
                  val angleRad = angleDeg * PI.toFloat() / 180f
                  val speed = (ballSpd + bonusSpeed) * timeSpeedMult
                  val dirX = cos(angleRad) * speed
                  // The sine is negated because upward on screen is negative y.
                  val dirY = -sin(angleRad) * speed
                  ball.vel = Offset(dirX, dirY)
                  // The ball is placed 1 px above the paddle so it does not collide with it again
                  // next frame.
                  ball.pos = ball.pos.copy(y = paddleTopY - radius - 1f)
                }
              }
            }
            balls.removeAll(ballsToRemove)

            // No balls left = game over
            if (balls.isEmpty() && bricks.isNotEmpty()) {
              phase = GamePhase.GAME_OVER; phaseTimer = OUTCOME_DISPLAY_TIME
            }

            // Move power-ups and check paddle catch
            val puToRemove = mutableListOf<PowerUp>()
            for (pu in powerUps) {
              pu.pos = pu.pos.copy(y = pu.pos.y + puSpeed * eff)
              // Axis-aligned overlap of the power-up's square with the paddle rect.
              val caught = pu.pos.x + powerUpSize / 2 > paddleX - pw / 2 &&
                  pu.pos.x - powerUpSize / 2 < paddleX + pw / 2 &&
                  pu.pos.y + powerUpSize / 2 > paddleTopY &&
                  pu.pos.y - powerUpSize / 2 < paddleTopY + ph
              if (caught) {
                applyPowerUp(pu.kind)
                puToRemove.add(pu)
              } else if (pu.pos.y > h + powerUpSize) {
                puToRemove.add(pu) // missed, fell below screen
              }
            }
            powerUps.removeAll(puToRemove)

            // Decay brick flash timers
            for (brick in bricks) {
              // These timers only count down; the scene draws a break or shell animation while
              // they are positive.
              if (brick.flashTimer > 0f) {
                brick.flashTimer -= eff
              }
              if (brick.shellFlashTimer > 0f) {
                brick.shellFlashTimer -= eff
              }
            }

            // The trail follows the last ball in the list.
            balls.lastOrNull()?.let { ball ->
              appendTrailPoint(ball.pos)
            }

            // A level is clear once no breakable or sturdy brick survives; indestructible and
            // fragile bricks are not required.
            if (bricks.isNotEmpty() && bricks.none { !it.destroyed && (it.kind == BrickKind.BREAKABLE || it.kind == BrickKind.STURDY) }) {
              phase = GamePhase.LEVEL_CLEAR; phaseTimer = LEVEL_FLASH_DURATION
            }
          }
          GamePhase.LEVEL_CLEAR -> {
            phaseTimer -= eff
            if (phaseTimer <= 0f) {
              // Notify the caller that a cycle finished, then advance to the next layout
              currentOnCycleComplete()
              // Layouts advance in order; clearing the last one ends the round as CLEARED.
              if (currentLayout < BrickBreakerMaps.all.size) {
                currentLayout++
                loadLayout(currentLayout)
                phase = GamePhase.PLAYING
              } else {
                phase = GamePhase.CLEARED; phaseTimer = OUTCOME_DISPLAY_TIME
              }
            }
          }
          // Every end state waits for phaseTimer, then resets the round on a new random layout
          // with fresh visuals. AI mode and the pause flag are left as they are.
          GamePhase.GAME_OVER, GamePhase.CLEARED, GamePhase.TIME_UP -> {
            phaseTimer -= eff
            if (phaseTimer <= 0f) {
              currentOnCycleComplete()
              // Load a random layout and reset the round
              currentLayout = Random.nextInt(1, BrickBreakerMaps.all.size + 1)
              timeLeft = TOTAL_TIME
              ballColor = SimulationColors.neonPalette[0]
              bricksDestroyedCount = 0
              breakAnimation = BreakAnimation.entries.random()
              paddleGradient = SimulationColors.gradientPresets.random()
              brickColorMode = BrickColorMode.entries.random()
              brickGradient = SimulationColors.gradientPresets.random()
              trail.clear()
              loadLayout(currentLayout)
              phase = GamePhase.PLAYING
            }
          }
        }
      }
    }
  }

  // Load the layout once the canvas has a size; afterwards rescale positions and rebuild
  // wall collisions only when the dimensions change by a noticeable amount.
  LaunchedEffect(w, h) {
    // The size is not known yet, so there is nothing to lay out.
    if (w <= 0f || h <= 0f) return@LaunchedEffect
    // The first valid size loads the layout and records the size it was built for.
    if (layoutForWidth == 0f) {
      loadLayout(currentLayout)
      layoutForWidth = w
      layoutForHeight = h
    }
    else {
      var wallsNeedRebuild = false

      // Handle Width scaling (soft resize: keep object positions in relative coordinates)
      if (abs(w - layoutForWidth) > 20f) {
        val scaleX = w / layoutForWidth
        balls.forEach { ball -> ball.pos = ball.pos.copy(x = ball.pos.x * scaleX) }
        powerUps.forEach { pu -> pu.pos = pu.pos.copy(x = pu.pos.x * scaleX) }
        paddleX *= scaleX
        for (i in trail.indices) trail[i] = trail[i].copy(x = trail[i].x * scaleX)
        layoutForWidth = w
        wallsNeedRebuild = true
      }

      // Handle Height scaling (soft resize: keep object positions in relative coordinates)
      if (abs(h - layoutForHeight) > 20f) {
        val scaleY = h / layoutForHeight
        balls.forEach { ball -> ball.pos = ball.pos.copy(y = ball.pos.y * scaleY) }
        powerUps.forEach { pu -> pu.pos = pu.pos.copy(y = pu.pos.y * scaleY) }
        for (i in trail.indices) trail[i] = trail[i].copy(y = trail[i].y * scaleY)
        layoutForHeight = h
        wallsNeedRebuild = true
      }

      if (wallsNeedRebuild) {
        // Wall segments hold pixel coordinates and must be rebuilt for the new size.
        rebuildWallCollisions()
      }
    }
  }

  Box(
    modifier
      .fillMaxSize()
      .focusRequester(requester)
      .focusable()
      .onKeyEvent { event ->
        when (event.type) {
          KeyEventType.KeyDown -> when (event.key) {
            // Toggle AI mode
            Key.M -> {
              // Switching modes clears held keys so a stale press cannot keep moving the paddle.
              // Entering manual mode starts paused.
              isAiMode = !isAiMode
              moveLeftPressed = false
              moveRightPressed = false
              if (!isAiMode) isLocallyPaused = true
              true
            }
            Key.DirectionLeft, Key.A -> { moveLeftPressed = true; true }
            Key.DirectionRight, Key.D -> { moveRightPressed = true; true }
            // Space toggles the pause only in manual mode.
            Key.Spacebar -> { if (!isAiMode) isLocallyPaused = !isLocallyPaused; true }
            // Jumps to the next layout in order, wrapping after the last one. The run counters and
            // the trail are reset, but the color mode, gradients and break animation are kept.
            Key.R, Key.Enter -> {
              // Next layout
              currentLayout = nextLayout(currentLayout)
              timeLeft = TOTAL_TIME; phase = GamePhase.PLAYING; phaseTimer = 0f
              ballColor = SimulationColors.neonPalette[0]
              bricksDestroyedCount = 0
              trail.clear()
              loadLayout(currentLayout)
              isLocallyPaused = false; moveLeftPressed = false; moveRightPressed = false
              true
            }
            else -> false
          }
          KeyEventType.KeyUp -> when (event.key) {
            Key.DirectionLeft, Key.A -> { moveLeftPressed = false; true }
            Key.DirectionRight, Key.D -> { moveRightPressed = false; true }
            else -> false
          }
          else -> false
        }
      }
      .clickable(
        interactionSource = interactionSource,
        indication = null
      ) {
        // Clicking gives keyboard focus back to the game.
        requester.requestFocus()
      }
  ) {
    Canvas(
      modifier = Modifier
        .fillMaxSize()
        .onSizeChanged {
          // Writing the size here restarts the LaunchedEffect keyed on w and h, which loads the
          // layout or rescales positions.
          w = it.width.toFloat()
          h = it.height.toFloat()
        }
    ) {
      // Holders are passed rather than values, so the reads happen inside the draw phase and
      // redraw the canvas when they change.
      drawBrickBreakerScene(
        bricks, powerUps, trail, balls,
        textMeasurer, currentLayoutState, wState, hState, timeLeftState, brickColorModeState, brickGradientState, breakAnimationState,
        paddleXState, paddleGradientState, ballColorState, isAiModeState, isLocallyPausedState, phaseState,
      )
    }

    // Text hint shown above the drawn pause symbol while a manual game is paused.
    if (!isAiMode && isLocallyPaused && phase == GamePhase.PLAYING) {
      Box(
        modifier = Modifier
          .fillMaxSize()
          .padding(bottom = 200.dp),
        contentAlignment = Alignment.Center,
      ) {
        Box(
          modifier = Modifier
            .background(
              SimulationColors.brickBreakerPauseHintBackground,
              RoundedCornerShape(12.dp),
            )
            .padding(
              horizontal = 12.dp,
              vertical = 6.dp,
            ),
        ) {
          BasicText(
            text = "SPACE",
            style = TextStyle(
              color = SimulationColors.brickBreakerPauseSymbolFill,
              fontSize = 12.sp,
              fontWeight = FontWeight.SemiBold,
            ),
          )
        }
      }
    }
  }
}

/**
 * Preview showing every power-up icon, the four brick styles, and a running game below them.
 */
@Preview
@Composable
private fun BrickBreakerPreview() {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        BrickBreakerPowerUpPreviewRow()

        BrickBreakerBrickPreviewRow(
            modifier = Modifier.padding(top = 12.dp)
        )

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(top = 16.dp)
        ) {
            BrickBreaker(
                modifier = Modifier.fillMaxSize()
            )
        }
    }
}

/**
 * Horizontal mortar groove made of three 1 px lines (shadow, mortar, highlight), 3 px tall in
 * total.
 */
private fun drawHGroove(drawScope: DrawScope, x: Float, y: Float, width: Float) {
    // Top shadow
    drawScope.drawRect(
        color = SimulationColors.brickBreakerGrooveShadow.copy(alpha = 0.7f),
        topLeft = Offset(x, y),
        size = Size(width, 1f)
    )
    // Mortar center
    drawScope.drawRect(
        color = SimulationColors.mortarBeige.copy(alpha = 0.85f),
        topLeft = Offset(x, y + 1f),
        size = Size(width, 1f)
    )
    // Bottom highlight
    drawScope.drawRect(
        color = SimulationColors.brickBreakerHighlight.copy(alpha = 0.25f),
        topLeft = Offset(x, y + 2f),
        size = Size(width, 1f)
    )
}

/** 3-pixel dark-mortar groove: shadow + beige mortar + soft highlight. */
private fun DrawScope.drawVGroove(x: Float, y: Float, brickH: Float) {
  drawRect(SimulationColors.brickBreakerGrooveShadow.copy(alpha = 0.7f), Offset(x,       y), Size(1f, brickH))
  drawRect(SimulationColors.mortarBeige.copy(alpha = 0.85f),            Offset(x + 1f,   y), Size(1f, brickH))
  drawRect(SimulationColors.brickBreakerHighlight.copy(alpha = 0.25f), Offset(x + 2f,   y), Size(1f, brickH))
}

/**
 * Small accessor extensions that read and write the value inside each kind of state holder.
 */
private fun State<Float>.getCurrentPlaybackSpeed(): Float = value
private fun State<() -> Unit>.getCurrentOnCycleComplete(): () -> Unit = value

private val MutableState<List<WallCollision>>.wallCollisions get() = value
private fun MutableState<List<WallCollision>>.setWallCollisions(value: List<WallCollision>) { this.value = value }

private fun FloatState.getPaddleX(): Float = this.floatValue
private fun MutableFloatState.setPaddleX(value: Float) { this.floatValue = value }
private fun IntState.getCurrentLayout(): Int = this.intValue
private fun MutableIntState.setCurrentLayout(value: Int) { this.intValue = value }
private fun MutableState<GamePhase>.getPhase(): GamePhase = value
private fun MutableState<GamePhase>.setPhase(value: GamePhase) { this.value = value }
private fun FloatState.getTimeLeft(): Float = this.floatValue
private fun MutableFloatState.setTimeLeft(value: Float) { this.floatValue = value }
private fun FloatState.getPhaseTimer(): Float = this.floatValue
private fun MutableFloatState.setPhaseTimer(value: Float) { this.floatValue = value }
private fun MutableState<Color>.getBallColor(): Color = value
private fun MutableState<Color>.setBallColor(value: Color) { this.value = value }
private fun MutableState<Pair<Color, Color>>.getPaddleGradient(): Pair<Color, Color> = value
private fun MutableState<Pair<Color, Color>>.setPaddleGradient(value: Pair<Color, Color>) { this.value = value }
private fun MutableState<BrickColorMode>.getBrickColorMode(): BrickColorMode = value
private fun MutableState<BrickColorMode>.setBrickColorMode(value: BrickColorMode) { this.value = value }
private fun MutableState<Pair<Color, Color>>.getBrickGradient(): Pair<Color, Color> = value
private fun MutableState<Pair<Color, Color>>.setBrickGradient(value: Pair<Color, Color>) { this.value = value }
// Tracks how many bricks have been destroyed (used for paddle speed scaling)
private fun IntState.getBricksDestroyedCount(): Int = this.intValue
private fun MutableIntState.setBricksDestroyedCount(value: Int) { this.intValue = value }
// Tracks when a breaking animation is active
private fun MutableState<BreakAnimation?>.getBreakAnimation(): BreakAnimation? = value
private fun MutableState<BreakAnimation?>.setBreakAnimation(value: BreakAnimation?) { this.value = value }
private fun FloatState.getW(): Float = this.floatValue
private fun MutableFloatState.setW(value: Float) { this.floatValue = value }
private fun FloatState.getH(): Float = this.floatValue
private fun MutableFloatState.setH(value: Float) { this.floatValue = value }
private fun FloatState.getLayoutForWidth(): Float = this.floatValue
private fun MutableFloatState.setLayoutForWidth(value: Float) { this.floatValue = value }
private fun FloatState.getLayoutForHeight(): Float = this.floatValue
private fun MutableFloatState.setLayoutForHeight(value: Float) { this.floatValue = value }
private fun MutableState<Boolean>.getIsAiMode(): Boolean = value
private fun MutableState<Boolean>.setIsAiMode(value: Boolean) { this.value = value }
private fun MutableState<Boolean>.getIsLocallyPaused(): Boolean = value
private fun MutableState<Boolean>.setIsLocallyPaused(value: Boolean) { this.value = value }
private fun MutableState<Boolean>.getIsMoveLeftPressed(): Boolean = value
private fun MutableState<Boolean>.setIsMoveLeftPressed(value: Boolean) { this.value = value }
private fun MutableState<Boolean>.getIsMoveRightPressed(): Boolean = value
private fun MutableState<Boolean>.setIsMoveRightPressed(value: Boolean) { this.value = value }
private fun IntState.getFragileBricksDestroyed(): Int = this.intValue
private fun MutableIntState.setFragileBricksDestroyed(value: Int) { this.intValue = value }
// ── Layout helpers ────────────────────────────────────────────────────────────
private fun paddleWidth(canvasWidth: Float) = canvasWidth * 0.16f
/**
 * Paddle height is 2.4% of the canvas height.
 */
private fun paddleHeight(canvasHeight: Float) = canvasHeight * 0.024f
/**
 * Example: h=1000 gives a paddle height of 24 and a paddle top of 1000-80-24=896.
 */
private fun paddleTop(canvasHeight: Float) =
    canvasHeight - canvasHeight * 0.08f - paddleHeight(canvasHeight)
/**
 * Play-area height is the space above the paddle, never less than 100.
 */
private fun playAreaHeight(canvasHeight: Float) =
    paddleTop(canvasHeight).coerceAtLeast(100f)
// ── Game-logic helpers ────────────────────────────────────────────────────────
// Speed scales with canvas width and rises 10% for every 5 destroyed bricks.
private fun MutableFloatState.paddleSpeed(
    bricksDestroyedCount: MutableIntState,
): Float {
  // Example: width 1000 and 12 destroyed bricks give 700 * 1 * (1 + 2 * 0.1) = 840 px/s; the
  // integer division by 5 happens before the multiply.
  return BASE_PADDLE_SPEED * (getW() / PADDLE_WIDTH_REFERENCE) * (1f + bricksDestroyedCount.getBricksDestroyedCount() / 5 * 0.1f)
}
/** Returns the next layout index, cycling back to 1 after the last layout. */
private fun nextLayout(current: Int): Int = if (current < BrickBreakerMaps.all.size) current + 1 else 1

// Draws the shell of a sturdy brick: a tinted fill, a faint halo around it, a highlight stroke
// just inside its edge, and crack lines that appear as its health drops.
private fun DrawScope.drawSturdyShell(
  rect: BrickBreakerMapRect,
  currentHealth: Int,
  maxHealth: Int,
  seed: Int,
) {
  // No shell is drawn for single-health bricks or once health reaches 1, so such a brick shows
  // only its base body.
  val overlayAlpha = sturdyShellOverlayAlpha(maxHealth)
  if (overlayAlpha <= 0f || currentHealth <= 1) return

  val shellColor = sturdyShellColor(maxHealth)
  val cornerRadius = CornerRadius(10f, 10f)
  drawRoundRect(
    color = shellColor.copy(alpha = overlayAlpha),
    topLeft = Offset(rect.x, rect.y),
    size = Size(rect.width, rect.height),
    cornerRadius = cornerRadius,
  )
  drawRoundRect(
    color = shellColor.copy(alpha = overlayAlpha * 0.25f),
    topLeft = Offset(rect.x - 1f, rect.y - 1f),
    size = Size(rect.width + 2f, rect.height + 2f),
    cornerRadius = cornerRadius,
  )
  drawRoundRect(
    color = SimulationColors.brickBreakerHighlight.copy(alpha = overlayAlpha * 0.22f),
    topLeft = Offset(rect.x + 1f, rect.y + 1f),
    size = Size((rect.width - 2f).coerceAtLeast(0f), (rect.height - 2f).coerceAtLeast(0f)),
    cornerRadius = cornerRadius,
    style = Stroke(width = 1f),
  )

  val crackProgress = sturdyCrackProgress(currentHealth, maxHealth)
  // Any crack with a positive reveal value is drawn in full. Example: progress 0.5 gives 4.25, so
  // cracks 0 to 4 are drawn; progress 1 gives 8.5, which shows all eight.
  val visibleCracks = (crackProgress * 8.5f)
  repeat(8) { index ->
    val crackReveal = (visibleCracks - index).coerceIn(0f, 1f)
    if (crackReveal <= 0f) return@repeat

    // Seeded per crack so each brick keeps the same crack pattern between frames.
    val random = Random(seed + index)
    // Each crack starts in the upper band of the brick and takes three downward steps of 14–36% of
    // the height with sideways wobble, kept 1 px inside the rect.
    val startX = rect.x + rect.width * (0.12f + random.nextFloat() * 0.76f)
    val startY = rect.y + rect.height * (0.08f + random.nextFloat() * 0.22f)
    var previous = Offset(startX, startY)
    val crackPath = Path().apply {
      moveTo(previous.x, previous.y)
      repeat(3) {
        val nextX = (previous.x + rect.width * ((random.nextFloat() - 0.5f) * 0.32f))
          .coerceIn(rect.x + 1f, rect.x + rect.width - 1f)
        val nextY = (previous.y + rect.height * (0.14f + random.nextFloat() * 0.22f))
          .coerceIn(rect.y + 1f, rect.y + rect.height - 1f)
        previous = Offset(nextX, nextY)
        lineTo(previous.x, previous.y)
      }
    }
    drawPath(
      path = crackPath,
      color = SimulationColors.brickBreakerHighlight.copy(alpha = 0.2f),
      style = Stroke(width = 2f),
    )
  }
}

/**
 * Launch velocity magnitude. The game loop rescales every ball to its own speed each frame, so at
 * launch only the direction matters.
 */
private const val BALL_SPEED = 560f
/**
 * Number of fragile bricks that can be broken before the rest turn back into walls.
 */
private const val FRAGILE_BREAK_REQUIREMENT = 5

/**
 * Launches upward at a random angle from 70 to 110 degrees; for example, 80 degrees gives a
 * direction of about (0.174, -0.985).
 */
private fun launchBall(fromX: Float, fromY: Float): Ball {
  val angle = (70f + Random.nextFloat() * 40f) * PI.toFloat() / 180f
  val velocity = Offset(cos(angle), -sin(angle)) * BALL_SPEED
  return Ball(pos = Offset(fromX, fromY), vel = velocity)
}

/**
 * Layout numbers are 1-based; an out-of-range number falls back to the first map.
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
  // Each cell's rect comes from indestructibleRect, the same rect the scene uses to draw wall
  // cells.
  val rectsByCell = cells.associateWith {
    map.indestructibleRect(wDelegate.floatValue, hDelegate.floatValue, it)
  }
  val boundarySegments = buildList {
    cells.forEach { cell ->
      val rect = rectsByCell.getValue(cell)
      // An edge becomes a boundary segment only if the neighbouring cell is not in the same
      // component, so shared interior edges produce nothing. Example: two side-by-side cells yield
      // six segments (outer left, outer right, two tops, two bottoms), each with its normal
      // pointing away from the group.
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
  // The component's rects and exposed edges together form one wall object.
  return WallCollision(surfaceRects = rectsByCell.values.toList(), boundarySegments = boundarySegments)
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
  // Set of surviving indestructible cells; the flood fill below removes cells from it until it is
  // empty.
  val remainingWallCells = bricks
    .asSequence()
    .filter { !it.destroyed && it.kind == BrickKind.INDESTRUCTIBLE }
    .mapTo(mutableSetOf(), Brick::cell)
  val groupedWalls = mutableListOf<WallCollision>()

  while (remainingWallCells.isNotEmpty()) {
    val start = remainingWallCells.first()
    val queue = ArrayDeque<MapCell>()
    val component = mutableSetOf<MapCell>()
    queue += start
    // Cells are removed from the set when they are queued, so each cell joins exactly one
    // component and is visited once.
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

  // The whole list is replaced in one assignment; the game loop reads the new walls on its next
  // frame.
  wallCollisionsDelegate.value = groupedWalls
}

/**
 * Ranges are tested in order, so each branch takes only the slice above the previous bound:
 * fragile 3%, big 27%, small 20%, one extra ball 25%, two 15%, three 10%. With the 20% drop
 * chance, Fragile Bricks comes from 0.6% of destroyed bricks.
 */
private fun randomPowerUpKind(): PowerUpKind = when (Random.nextFloat()) {
  in 0f..0.03f -> PowerUpKind.FRAGILE_BREAK
  in 0f..0.30f -> PowerUpKind.BALL_BIG
  in 0f..0.50f -> PowerUpKind.BALL_SMALL
  in 0f..0.75f -> PowerUpKind.MULTI_BALL_1
  in 0f..0.90f -> PowerUpKind.MULTI_BALL_2
  else -> PowerUpKind.MULTI_BALL_3
}

/**
 * Turns every live indestructible brick into a fragile one. The ball loop skips only
 * INDESTRUCTIBLE bricks and destroys any non-sturdy brick it hits, so converted walls become
 * breakable, and the rebuild removes them from wall collisions. If there are no walls, the counter
 * is left as it is.
 */
private fun activateFragileBricks(
  bricks: SnapshotStateList<Brick>,
  fragileBricksDestroyedDelegate: MutableIntState,
  currentLayoutDelegate: MutableIntState,
  wDelegate: MutableFloatState,
  hDelegate: MutableFloatState,
  wallCollisionsDelegate: MutableState<List<WallCollision>>,
) {
  var changed = false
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

/**
 * Counts a broken fragile brick. On the fifth, every remaining fragile brick turns back into a
 * wall. Example: eight walls converted and five broken leave three, which revert. If no fragile
 * bricks remain before the limit is reached, the counter simply resets.
 */
private fun registerFragileBrickDestroyed(
  bricks: SnapshotStateList<Brick>,
  fragileBricksDestroyedDelegate: MutableIntState,
  currentLayoutDelegate: MutableIntState,
  wDelegate: MutableFloatState,
  hDelegate: MutableFloatState,
  wallCollisionsDelegate: MutableState<List<WallCollision>>,
) {
  fragileBricksDestroyedDelegate.intValue = fragileBricksDestroyedDelegate.intValue + 1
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

/**
 * Starts a layout from scratch: it clears every list, creates a brick per map entry with full
 * health and its column taken from the cell x (which drives the HSL hue), builds the walls,
 * centers the paddle and launches one ball. It needs the canvas size to be set, since the paddle
 * and ball positions come from it.
 */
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
    bricks.clear()
    balls.clear()
    powerUps.clear()
    trail.clear()
    fragileBricksDestroyedDelegate.setFragileBricksDestroyed(0)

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
                col = mapBrick.cell.x,
                maxHealth = mapBrick.maxHealth,
                currentHealth = mapBrick.maxHealth
            )
        )
    }
    // The loaded map is passed explicitly so the walls match these bricks even if it differs from
    // the current layout state.
    rebuildWallCollisions(bricks, currentLayoutDelegate, wDelegate, hDelegate, wallCollisionsDelegate, map)
    paddleXDelegate.setPaddleX(wDelegate.getW() / 2f)
    // The ball spawns at 84% of the height; for h=1000 that is y=840, above the paddle top at 896.
    launchBall(wDelegate.getW() / 2f, hDelegate.getH() - hDelegate.getH() * 0.16f).also {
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
    // On a 20% roll the power-up spawns at the brick's center.
    if (Random.nextFloat() < POWER_UP_CHANCE) {
        val rect = currentMap(currentLayoutDelegate).cellRect(
            canvasWidth = wDelegate.getW(),
            canvasHeight = hDelegate.getH(),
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
    // The brick is flagged rather than removed, so it stays in the list while its break animation
    // plays at the same cell.
    brick.destroyed = true
    brick.currentHealth = 0
    brick.flashTimer = BRICK_BREAK_ANIMATION_DURATION
    brick.breakSeed = Random.nextInt()
    ballColorDelegate.setBallColor(brickHitColor(brick))
    // Fragile bricks count only toward reverting the walls; they never raise the destroyed count
    // that speeds up the ball and paddle, and they never drop power-ups.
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
        bricksDestroyedCountDelegate.setBricksDestroyedCount(bricksDestroyedCountDelegate.getBricksDestroyedCount() + 1)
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
    // Example with maxHealth 4: hits take it from 4 to 3 and from 3 to 2 with only a color change,
    // the hit from 2 to 1 plays the shell shatter, and the next hit destroys it. A brick with
    // maxHealth 1 is destroyed on its first hit.
    if (brick.currentHealth > 2) {
        brick.currentHealth -= 1
        ballColorDelegate.setBallColor(sturdyShellColor(brick.maxHealth))
    } else if (brick.currentHealth == 2) {
        brick.currentHealth = 1
        brick.shellFlashTimer = BRICK_BREAK_ANIMATION_DURATION
        brick.shellBreakSeed = Random.nextInt()
        ballColorDelegate.setBallColor(sturdyShellColor(brick.maxHealth))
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
    // Extra balls launch from the paddle's x at 84% of the height. Size power-ups change only the
    // balls currently in play.
    when (kind) {
        PowerUpKind.MULTI_BALL_1 ->
            balls.add(launchBall(paddleXDelegate.getPaddleX(), hDelegate.getH() - hDelegate.getH() * 0.16f))
        PowerUpKind.MULTI_BALL_2 -> repeat(2) {
            balls.add(launchBall(paddleXDelegate.getPaddleX(), hDelegate.getH() - hDelegate.getH() * 0.16f))
        }
        PowerUpKind.MULTI_BALL_3 -> repeat(3) {
            balls.add(launchBall(paddleXDelegate.getPaddleX(), hDelegate.getH() - hDelegate.getH() * 0.16f))
        }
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
        // Points are spaced 2% of the smaller canvas side apart, and never closer than 6 px.
        // Example: a 25 px move with a 6 px step adds ceil(4.17)=5 points, 5 px apart.
        val step = (minOf(wDelegate.getW(), hDelegate.getH()) * 0.02f).coerceAtLeast(6f)
        // At least one point is added even when the ball has not moved.
        val segments = maxOf(1, ceil(distance / step).toInt())
        for (index in 1..segments) {
            val fraction = index.toFloat() / segments.toFloat()
            trail.add(last + delta * fraction)
        }
    }
    // The oldest points are dropped first.
    while (trail.size > 28) {
        trail.removeFirst()
    }
}

/**
 * Copies a measured integer size into the width and height holders.
 */
private fun updateSize(wDelegate: MutableFloatState, hDelegate: MutableFloatState, size: IntSize) {
    wDelegate.setW(size.width.toFloat())
    hDelegate.setH(size.height.toFloat())
}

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
    val map = mapForLayout(currentLayout.intValue)
    val paddleWidth = paddleWidth(cw)
    val paddleHeight = paddleHeight(ch)
    val powerUpSize = minOf(cw, ch) * 0.06f
    // The timer bar shows the fraction of the 120-second round still left.
    val timeFraction = (timeLeft.floatValue / 120f).coerceIn(0f, 1f)

    drawTimerBar(timeFraction, cw, ch)

    // The gradient spans the bounding box of the surviving breakable and sturdy bricks, so it
    // stretches over whatever remains; with none left it spans the canvas.
    val gradientBrush = if (brickColorMode.value == BrickColorMode.GRADIENT) {
        val breakableRects = bricks
            .filter { !it.destroyed && (it.kind == BrickKind.BREAKABLE || it.kind == BrickKind.STURDY) }
            .map { map.cellRect(cw, ch, it.cell) }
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

    // A positive flash timer draws the break animation instead of the brick; destroyed bricks with
    // no flash left are not drawn.
    bricks.forEach { brick ->
        if (brick.flashTimer > 0f) {
            val rect = map.cellRect(cw, ch, brick.cell)
            // p runs from 1 at the break down to 0 when the animation ends.
            val p = (brick.flashTimer / BRICK_BREAK_ANIMATION_DURATION).coerceIn(0f, 1f)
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
                    // Borders are drawn only where no wall neighbour continues, and the noise seed
                    // comes from the cell coordinates so the texture stays fixed.
                    drawIndestructibleBrick(rect, !hasLeft, !hasRight, true, brick.cell.x * 7 + brick.cell.y * 13)
                }
                BrickKind.BREAKABLE -> {
                    val rect = map.cellRect(cw, ch, brick.cell)
                    drawBreakableBrickBody(rect, brick.col, brickColorMode.value, gradientBrush)
                }
                BrickKind.STURDY -> {
                    val rect = map.cellRect(cw, ch, brick.cell)
                    drawBreakableBrickBody(rect, brick.col, brickColorMode.value, gradientBrush)
                    drawSturdyShell(rect, brick.currentHealth, brick.maxHealth, sturdyVisualSeed(brick.cell))
                    // Show armor shatter flash when the shell takes a hit.
                    if (brick.shellFlashTimer > 0f) {
                        // The shell shatter is drawn over the brick body on the hit that leaves
                        // one health.
                        drawBrickBreakShatter(rect.x, rect.y, rect.width, rect.height,
                            sturdyShellColor(brick.maxHealth),
                            (brick.shellFlashTimer / BRICK_BREAK_ANIMATION_DURATION).coerceIn(0f, 1f),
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

    // The paddle's gradient runs across its own width, so it moves with the paddle.
    val left = paddleX.floatValue - paddleWidth / 2f
    val top = paddleTop(ch)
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
        // Time elapsed in the round rotates the trail hue by 120 degrees per second.
        val elapsed = (120f - timeLeft.floatValue).coerceAtLeast(0f)
        // Quadratic fade along the trail; the stroke width follows the first ball's radius.
        val strokeWidth = (balls.firstOrNull()?.radius(cw) ?: (8f * (cw / BALL_WIDTH_REFERENCE))) / 5f
        for ((i, pair) in trail.zipWithNext().withIndex()) {
            val (s, e) = pair
            // Segment progress runs from the oldest segment to the newest, and alpha is its
            // square. Example: with 28 points the oldest segment has progress 1/27 and alpha about
            // 0.0014, while the newest is fully opaque.
            val progress = (i + 1f) / (trail.size - 1).coerceAtLeast(1)
            val alpha = progress * progress
            val hue = (elapsed * 120f + progress * 360f) % 360f
            drawLine(Color.hsv(hue, 1f, 1f, alpha), s, e,
                strokeWidth = strokeWidth, cap = StrokeCap.Round)
        }
    }

    balls.forEach { ball ->
        val r = ball.radius(cw)
        // A faint halo 2.5 times the radius is drawn under each ball.
        drawCircle(ballColor.value.copy(alpha = 0.1f), r * 2.5f, ball.pos)
        drawCircle(ballColor.value, r, ball.pos)
    }

    // Mode indicator dot in the bottom-right corner.
    val indicatorColor = if (isAiMode.value) SimulationColors.brickBreakerAiIndicator
                         else SimulationColors.brickBreakerManualIndicator
    val indicatorRadius = 8f
    val padding = 8f
    // The mode dot sits 8 px in from the bottom-right corner of the draw area.
    val cx = size.width - indicatorRadius - padding
    val cy = size.height - indicatorRadius - padding
    drawCircle(indicatorColor, indicatorRadius, Offset(cx, cy))

    // Pause overlay while a manual game is locally paused.
    if (!isAiMode.value && isLocallyPaused.value && phase.value == GamePhase.PLAYING) {
        // Dims the whole canvas behind the pause symbol.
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

@Composable
private fun BrickBreakerPowerUpPreviewRow(modifier: Modifier = Modifier) {
    // Every power-up kind gets an equal-width cell; icons take 56% of the smaller of the cell
    // width and the row height.
    val powerUps = remember { PowerUpKind.entries }
    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .height(58.dp),
    ) {
        drawRoundRect(
            color = SimulationColors.brickBreakerPreviewSurface,
            cornerRadius = CornerRadius(18f, 18f),
        )
        val cellWidth = size.width / powerUps.size
        val centerY = size.height / 2f
        val iconSize = minOf(cellWidth, size.height) * 0.56f
        powerUps.forEachIndexed { index, powerUpKind ->
            val centerX = cellWidth * (index + 0.5f)
            val previewCenter = Offset(centerX, centerY)
            val previewSize = iconSize
            val previewColor = powerUpColor(powerUpKind).copy(alpha = 0.9f)
            when (powerUpKind) {
                PowerUpKind.MULTI_BALL_1 -> drawMultiBallPowerUp(previewCenter, previewSize, previewColor, 1)
                PowerUpKind.MULTI_BALL_2 -> drawMultiBallPowerUp(previewCenter, previewSize, previewColor, 2)
                PowerUpKind.MULTI_BALL_3 -> drawMultiBallPowerUp(previewCenter, previewSize, previewColor, 3)
                PowerUpKind.BALL_BIG -> drawScalePowerUp(previewCenter, previewSize, previewColor, expand = true)
                PowerUpKind.BALL_SMALL -> drawScalePowerUp(previewCenter, previewSize, previewColor, expand = false)
                PowerUpKind.FRAGILE_BREAK -> drawFragileBreakPowerUp(previewCenter, previewSize, previewColor)
            }
        }
    }
}

@Composable
private fun BrickBreakerBrickPreviewRow(modifier: Modifier = Modifier) {
    // Health steps down from 10 every 600 ms, then wraps back to 10. At health 1 the shell
    // disappears, showing the plain body.
    var animatedSturdyHealth by remember { mutableIntStateOf(10) }
    // Steps the sturdy brick down through its damage states, then back to full health.
    LaunchedEffect(Unit) {
        while (true) {
            delay(600L)
            animatedSturdyHealth = if (animatedSturdyHealth > 1) animatedSturdyHealth - 1 else 10
        }
    }
    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .height(28.dp),
    ) {
        drawRoundRect(
            color = SimulationColors.brickBreakerPreviewSurface,
            cornerRadius = CornerRadius(18f, 18f),
        )
        // Four cells in order: breakable, sturdy, indestructible and fragile.
        val columns = 4
        val cellWidth = size.width / columns
        val brickWidth = cellWidth * 0.64f
        val brickHeight = size.height * 0.44f
        val top = (size.height - brickHeight) / 2f
        fun rect(index: Int): BrickBreakerMapRect = BrickBreakerMapRect(
            cellWidth * index + (cellWidth - brickWidth) / 2f,
            top,
            brickWidth,
            brickHeight,
        )

        drawBreakableBrickBody(rect(0), col = 0, brickColorMode = BrickColorMode.HSL, brickGradientBrush = null)
        drawBreakableBrickBody(
            rect = rect(1),
            col = 1,
            brickColorMode = BrickColorMode.HSL,
            brickGradientBrush = null,
        )
        drawSturdyShell(
            rect = rect(1),
            currentHealth = animatedSturdyHealth,
            maxHealth = 10,
            seed = sturdyVisualSeed(MapCell(1, 0)),
        )
        // Uses the defaults: both edge grooves drawn and no surface noise.
        drawIndestructibleBrick(rect(2))
        drawFragileBrick(rect(3))
    }
}
