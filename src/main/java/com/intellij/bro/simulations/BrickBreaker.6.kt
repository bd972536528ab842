package com.intellij.bro.simulations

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
import androidx.compose.ui.geometry.Offset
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
import com.intellij.bro.utils.SimulationColors
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.random.Random

@Composable
fun BrickBreaker(
  modifier: Modifier = Modifier,
  playbackSpeed: Float = 1f,
  onCycleComplete: () -> Unit = {},
) {
  // The game loop is a LaunchedEffect(Unit) that never restarts, so it reads the latest speed and
  // callback through these instead of the first values it captured.
  val currentPlaybackSpeed by rememberUpdatedState(playbackSpeed)
  val currentOnCycleComplete by rememberUpdatedState(onCycleComplete)

  val requester = remember { FocusRequester() }
  val interactionSource = remember { MutableInteractionSource() }

  val balls = remember { mutableStateListOf<Ball>() }
  val bricks = remember { mutableStateListOf<Brick>() }
  val powerUps = remember { mutableStateListOf<PowerUp>() }
  val trail = remember { mutableStateListOf<Offset>() }

  var wallCollisions by remember { mutableStateOf<List<WallCollision>>(emptyList()) }

  var paddleX by remember { mutableFloatStateOf(0f) }
  // Layouts are 1-based: nextInt(1, size + 1) yields 1..size inclusive.
  var currentLayout by remember { mutableIntStateOf(Random.nextInt(1, BrickBreakerMaps.all.size + 1)) }
  var phase by remember { mutableStateOf(GamePhase.PLAYING) }
  var timeLeft by remember { mutableFloatStateOf(120f) }
  var phaseTimer by remember { mutableFloatStateOf(0f) }
  var ballColor by remember { mutableStateOf(SimulationColors.neonPalette[0]) }
  var paddleGradient by remember { mutableStateOf(SimulationColors.gradientPresets.random()) }
  var brickColorMode by remember { mutableStateOf(BrickColorMode.entries.random()) }
  var brickGradient by remember { mutableStateOf(SimulationColors.gradientPresets.random()) }
  var bricksDestroyedCount by remember { mutableIntStateOf(0) }
  var breakAnimation by remember { mutableStateOf(BreakAnimation.entries.random()) }
  var w by remember { mutableFloatStateOf(0f) }
  var h by remember { mutableFloatStateOf(0f) }
  var layoutForWidth by remember { mutableFloatStateOf(0f) }
  var layoutForHeight by remember { mutableFloatStateOf(0f) }
  var isAiMode by remember { mutableStateOf(true) }
  var isLocallyPaused by remember { mutableStateOf(false) }
  var moveLeftPressed by remember { mutableStateOf(false) }
  var moveRightPressed by remember { mutableStateOf(false) }
  var fragileBricksDestroyed by remember { mutableIntStateOf(0) }

  val textMeasurer = rememberTextMeasurer()

  // Autofocus so keyboard input works immediately
  LaunchedEffect(Unit) { requester.requestFocus() }

  // Game loop: advances the simulation once per frame
  LaunchedEffect(Unit) {
    // The first frame's timestamp is taken before the loop so the first step measures from a real
    // frame rather than from zero.
    var lastNanos = withFrameNanos { it }
    while (true) {
      withFrameNanos { nanos ->
        val rawDt = (nanos - lastNanos) / 1_000_000_000f
        lastNanos = nanos
        // Frame time is capped at 50 ms so a stalled frame or a background pause can't jump the
        // ball through a brick or wall in one step. For example, 16.7 ms at 1x stays 0.0167 s, but
        // a 200 ms gap becomes 0.05 s. A zero or negative speed skips the frame, and lastNanos is
        // already updated, so the skipped time is never made up later.
        val eff = (rawDt * currentPlaybackSpeed).coerceAtMost(0.05f)
        if (eff <= 0f) return@withFrameNanos

        when (phase) {
          GamePhase.PLAYING -> {
            timeLeft -= eff
            if (timeLeft <= 0f) {
              timeLeft = 0f; phase = GamePhase.TIME_UP; phaseTimer = 2f
              return@withFrameNanos
            }

            val map = currentMap()
            val pw = paddleWidth(w)
            val ph = paddleHeight(h)
            val ps = paddleSpeed()
            val powerUpSize = min(w, h) * 0.03f
            val puSpeed = h * 0.2f
            val paddleTopY = paddleTop(h)
            val playH = playAreaHeight(h)
            val elapsed = (120f - timeLeft).coerceAtLeast(0f)
            // Speed ramps linearly from 1x at the start to 1.6x at 120 s. For example, 60 s
            // elapsed gives 1.3x.
            val timeSpeedMult = 1f + (elapsed / 120f) * 0.6f
            // Base speed scales with the play height, clamped to 100..1500. For example, playH 750
            // gives 280. Every 5 destroyed bricks add another 10 % of that, so 12 bricks add 2 ×
            // 28 = 56.
            val baseSpeed = 560f * (playH.coerceIn(100f, 1500f) / 1500f)
            val bonusSpeed = (bricksDestroyedCount / 5) * baseSpeed * 0.1f

            val isEffectivelyPaused = (!isAiMode && isLocallyPaused) || currentPlaybackSpeed <= 0f
            if (isEffectivelyPaused) return@withFrameNanos

            // Find the deepest (most urgent) ball and nearest falling power-up
            val deepestBall = balls.maxByOrNull { it.pos.y }
            // Y grows downward, so the largest y is the power-up closest to the paddle.
            val nearestPowerUp = powerUps.maxByOrNull { it.pos.y }

            // AI takes control of the paddle. Priority:
            //  1. Chase the nearest falling power-up if it'll arrive before the ball
            //  2. Otherwise seek the ball's landing X
            if (isAiMode) {
              val targetX = if (deepestBall != null && nearestPowerUp != null) {
                val (ballLandingX, ballPathLen) = predictLanding(deepestBall.pos, deepestBall.vel, w, paddleTopY, deepestBall.radius(w))
                val ballSpd = (deepestBall.speed(playH) + bonusSpeed) * timeSpeedMult
                val ballTimeToLand = if (ballSpd > 0f) ballPathLen / ballSpd else Float.MAX_VALUE
                // Falls at the constant puSpeed. A power-up already below the paddle top gives a
                // negative time, which counts as arriving first.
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
                nearestPowerUp?.pos?.x
              }
              targetX?.let { target ->
                val diff = target - paddleX
                // Clamp max movement per frame to the paddle speed
                paddleX += diff.coerceIn(-ps * eff, ps * eff)
              }
            }
            else {
              val manualDir = when {
                moveLeftPressed && !moveRightPressed -> -1f
                moveRightPressed && !moveLeftPressed -> 1f
                else -> 0f
              }
              paddleX += manualDir * ps * eff
            }

            // Keeps the whole paddle on screen. coerceIn requires pw / 2 <= w - pw / 2, so the
            // paddle must be no wider than the canvas.
            paddleX = paddleX.coerceIn(pw / 2, w - pw / 2)

            // Move balls
            val ballsToRemove = mutableListOf<Ball>()
            for (ball in balls) {
              val radius = ball.radius(w)
              val ballSpd = ball.speed(playH)
              // vel only gives the direction. Magnitude is recomputed every frame, so the time and
              // brick bonuses apply to balls already in flight.
              val unitVel = ball.vel.run {
                val len = getDistance()
                if (len > 0f) this / len else Offset(0f, -1f) // default: straight up
              }
              ball.pos += unitVel * (ballSpd + bonusSpeed) * timeSpeedMult * eff

              // Side walls
              if (ball.pos.x - radius <= 0f || ball.pos.x + radius >= w) {
                ball.vel = Offset(-ball.vel.x, ball.vel.y)
                // Clamping back inside stops the ball from staying past the wall and flipping
                // direction again on the next frame.
                ball.pos = ball.pos.copy(x = ball.pos.x.coerceIn(radius, w - radius))
              }
              // Top wall
              if (ball.pos.y - radius <= 0f) {
                ball.vel = Offset(ball.vel.x, -ball.vel.y)
                ball.pos = ball.pos.copy(y = ball.pos.y.coerceIn(radius, h - radius))
              }
              // Ball fell off bottom — remove it
              if (ball.pos.y > h + radius) {
                ballsToRemove.add(ball)
                continue
              }

              // Hit bricks by circle-rect proximity collision
              var ballHitSomething = false
              for (brick in bricks) {
                // A ball damages at most one brick per frame. Later bricks are skipped once a hit
                // is recorded.
                if (brick.destroyed || ballHitSomething) continue
                // Indestructible bricks are skipped here
                if (brick.kind == BrickKind.INDESTRUCTIBLE) continue
                val rect = map.cellRect(w, h, brick.cell)
                // Find closest point on rect boundary to ball center
                val closestX = ball.pos.x.coerceIn(rect.x, rect.x + rect.width)
                val closestY = ball.pos.y.coerceIn(rect.y, rect.y + rect.height)
                val distX = ball.pos.x - closestX
                val distY = ball.pos.y - closestY
                val distSq = distX * distX + distY * distY

                if (distSq < radius * radius) {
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
                    val t = ((ap.x * ab.x + ap.y * ab.y) / abLenSq).coerceIn(0f, 1f)
                    val closest = seg.start + ab * t
                    val diff = ball.pos - closest
                    val dist = diff.getDistance()
                    // Among the touching segments, the one closest to the ball center decides the
                    // bounce.
                    if (inside || dist < radius) {
                      val normal = when {
                        // Ball sitting inside the wall: push out along the segment's outward normal
                        inside -> seg.outwardNormal
                        // Ball outside the wall: push back along the perpendicular from closest point
                        dist > 0.001f -> diff / dist
                        else -> seg.outwardNormal
                      }
                      // Inside a wall, the push must cover the depth plus the radius. Outside, it
                      // covers only the overlap. For example, radius 6 and dist 2 give a push of 9
                      // inside and 5 outside.
                      val penetration = if (inside) (radius + dist + WALL_SAFETY_MARGIN) else (radius - dist + WALL_SAFETY_MARGIN)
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
                  // Reflect only when moving into the surface. A ball already moving away keeps
                  // its velocity and is only pushed out.
                  if (dotVN < 0f) {
                    ball.vel -= normal * (2f * dotVN)
                  }
                  // Always push outward along the surface normal, computed consistently above.
                  ball.pos += normal * bestPenetration
                }
              }

              // Hit paddle — only while moving down, with random deflection to avoid repetitive loops
              val pL = paddleX - pw / 2
              val pR = pL + pw
              val closestPX = ball.pos.x.coerceIn(pL, pR)
              val closestPY = ball.pos.y.coerceIn(paddleTopY, paddleTopY + ph)
              val pdx = ball.pos.x - closestPX
              val pdy = ball.pos.y - closestPY
              val pdistSq = pdx * pdx + pdy * pdy

              if (pdistSq < radius * radius) {
                // Only downward balls are deflected, so a ball that just bounced and still
                // overlaps the paddle is not turned again.
                if (ball.vel.y > 0f) {
                  // The hit position maps from the left edge (-1 → 140°) through the center (0 →
                  // 90°) to the right edge (1 → 40°). Hits within ±0.24 of the center land within
                  // 12° of vertical and get a random 12..50° offset instead.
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
                  // Negated because screen y grows downward, so a positive sine means upward.
                  val dirY = -sin(angleRad) * speed
                  ball.vel = Offset(dirX, dirY)
                  // Placing the ball 1 px above the paddle top keeps the next frame from
                  // overlapping again.
                  ball.pos = ball.pos.copy(y = paddleTopY - radius - 1f)
                }
              }
            }
            // Removal happens after the loop because the list cannot be modified while it is being
            // iterated.
            balls.removeAll(ballsToRemove)

            // No balls left = game over
            if (balls.isEmpty() && bricks.isNotEmpty()) {
              phase = GamePhase.GAME_OVER; phaseTimer = 2f
            }

            // Move power-ups and check paddle catch
            val puToRemove = mutableListOf<PowerUp>()
            for (pu in powerUps) {
              pu.pos = pu.pos.copy(y = pu.pos.y + puSpeed * eff)
              // This is an overlap test between the power-up square centered on pos and the paddle
              // rectangle.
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
              if (brick.flashTimer > 0f) {
                brick.flashTimer -= eff
              }
              if (brick.shellFlashTimer > 0f) {
                brick.shellFlashTimer -= eff
              }
            }

            // Only the last ball in the list leaves a trail.
            balls.lastOrNull()?.let { ball ->
              appendTrailPoint(ball.pos)
            }

            // Indestructible bricks don't count toward clearing. If game over and clear are both
            // set in one frame, this later assignment wins.
            if (bricks.isNotEmpty() && bricks.none { !it.destroyed && (it.kind == BrickKind.BREAKABLE || it.kind == BrickKind.STURDY) }) {
              phase = GamePhase.LEVEL_CLEAR; phaseTimer = 1.5f
            }
          }
          GamePhase.LEVEL_CLEAR -> {
            phaseTimer -= eff
            if (phaseTimer <= 0f) {
              // Notify the caller that a cycle finished, then advance to the next layout
              currentOnCycleComplete()
              // After the last layout, the round ends as CLEARED, and the reset picks a random
              // layout.
              if (currentLayout < BrickBreakerMaps.all.size) {
                currentLayout++
                loadLayout(currentLayout)
                phase = GamePhase.PLAYING
              } else {
                phase = GamePhase.CLEARED; phaseTimer = 2f
              }
            }
          }
          GamePhase.GAME_OVER, GamePhase.CLEARED, GamePhase.TIME_UP -> {
            phaseTimer -= eff
            if (phaseTimer <= 0f) {
              currentOnCycleComplete()
              // Load a random layout and reset the round
              currentLayout = Random.nextInt(1, BrickBreakerMaps.all.size + 1)
              timeLeft = 120f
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
    if (w <= 0f || h <= 0f) return@LaunchedEffect
    // A stored width of zero means no layout has been loaded yet.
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
        // The paddle scales only horizontally. Its vertical position comes from paddleTop(h) each
        // frame.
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
              isAiMode = !isAiMode
              moveLeftPressed = false
              moveRightPressed = false
              // Switching to manual starts paused so the player can get ready. AI mode ignores the
              // pause flag.
              if (!isAiMode) isLocallyPaused = true
              true
            }
            // Holding both directions cancels out to no movement.
            Key.DirectionLeft, Key.A -> { moveLeftPressed = true; true }
            Key.DirectionRight, Key.D -> { moveRightPressed = true; true }
            Key.Spacebar -> { if (!isAiMode) isLocallyPaused = !isLocallyPaused; true }
            // Unlike the automatic reset, this keeps the current break animation, paddle gradient
            // and brick colors.
            Key.R, Key.Enter -> {
              // Next layout
              currentLayout = nextLayout(currentLayout)
              timeLeft = 120f; phase = GamePhase.PLAYING; phaseTimer = 0f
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
        // Clicking restores keyboard focus if it moved elsewhere.
        requester.requestFocus()
      }
  ) {
    Canvas(
      modifier = Modifier
        .fillMaxSize()
        .onSizeChanged {
          w = it.width.toFloat()
          h = it.height.toFloat()
        }
    ) {
      drawScene(
        bricks, powerUps, trail, balls,
        textMeasurer, currentLayout, w, h, timeLeft, brickColorMode, brickGradient, breakAnimation,
        paddleX, paddleGradient, ballColor, isAiMode, isLocallyPaused, phase, this,
      )
    }

    // The hint shows only while the manual pause is in effect during play.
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
