package com.intellij.bro.simulations

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.layout.onSizeChanged
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

// --- Main composable ---

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun SpiderAndFlyAnimation(
  modifier: Modifier = Modifier,
  playbackSpeed: Float = 1f,
  onCycleComplete: () -> Unit = {},
) {
  // Keep latest values accessible from the animation coroutine
  val currentPlaybackSpeed = rememberUpdatedState(playbackSpeed)
  // The effect is keyed on Unit and never restarts. These wrappers let it see new speed and
  // callback values.
  val currentOnCycleComplete = rememberUpdatedState(onCycleComplete)

  // --- Canvas size ---
  val w = remember { mutableFloatStateOf(500f) }
  val h = remember { mutableFloatStateOf(500f) }

  // --- Web state ---
  val strands = remember { mutableStateOf<List<Strand>>(emptyList()) }
  val rings = remember { mutableStateOf<List<RingLayer>>(emptyList()) }
  val webNodes = remember { mutableStateOf<List<WebNode>>(emptyList()) }
  val legAnchors = remember { mutableStateOf<List<LegAnchor>>(emptyList()) }
  val anchorGrid = remember { mutableStateOf<AnchorGrid?>(null) }

  // --- Spider state ---
  val phase = remember { mutableStateOf(SpiderPhase.IDLE) }
  val spiderX = remember { mutableFloatStateOf(250f) }
  val spiderY = remember { mutableFloatStateOf(250f) }
  val spiderAngle = remember { mutableFloatStateOf(0f) }
  val targetX = remember { mutableFloatStateOf(250f) }
  val targetY = remember { mutableFloatStateOf(250f) }
  val idleTimer = remember { mutableFloatStateOf(0f) }
  val catchTimer = remember { mutableFloatStateOf(0f) }
  val phaseTimer = remember { mutableFloatStateOf(0f) }
  val cocoonProgress = remember { mutableFloatStateOf(0f) }
  val flyAlpha = remember { mutableFloatStateOf(0f) }
  val speedRamp = remember { mutableFloatStateOf(0f) }
  val catchX = remember { mutableFloatStateOf(0f) }
  val catchY = remember { mutableFloatStateOf(0f) }
  val debrisList = remember { mutableStateListOf<Debris>() }
  val debrisTimer = remember { mutableFloatStateOf(0f) }
  val wingPhase = remember { mutableFloatStateOf(0f) }
  val pedipalpPhase = remember { mutableFloatStateOf(0f) }

  // --- Mouse state ---
  val mouseX = remember { mutableFloatStateOf(250f) }
  val mouseY = remember { mutableFloatStateOf(250f) }
  val mouseOnCanvas = remember { mutableStateOf(false) }

  // --- Resize tracking ---
  val lastW = remember { mutableFloatStateOf(0f) }
  val lastH = remember { mutableFloatStateOf(0f) }

  // --- Meta tracking ---
  val fliesEaten = remember { mutableIntStateOf(0) }
  val animTotalTime = remember { mutableFloatStateOf(0f) }

  // --- Leg state ---
  val gaitState = remember { GaitState() }
  val prevSpiderX = remember { mutableFloatStateOf(250f) }
  val prevSpiderY = remember { mutableFloatStateOf(250f) }
  val prevSpiderAngle = remember { mutableFloatStateOf(0f) }

  // The first four legs mirror the last four by the sign of their angle, and indices 0 to 3 repeat
  // on each side.
  val legs = remember {
    arrayOf(
      Leg(0, -40f, 62f),
      Leg(1, -70f, 70f),
      Leg(2, -110f, 70f),
      Leg(3, -140f, 62f),
      Leg(0, 40f, 62f),
      Leg(1, 70f, 70f),
      Leg(2, 110f, 70f),
      Leg(3, 140f, 62f),
    )
  }

  // --- Animation coroutine ---
  LaunchedEffect(Unit) {
    // The first frame time is read before the loop so that the first delta is one frame long
    // rather than the whole clock value.
    var lastNanos = withFrameNanos { it }

    while (true) {
      withFrameNanos { nanos ->
        val dtRaw = (nanos - lastNanos) / 1_000_000_000f
        lastNanos = nanos
        val scaledDt = dtRaw * currentPlaybackSpeed.value
        // A long stall can advance the simulation by at most 50 ms. Example: a 2 s pause counts as
        // 0.05 s. At 60 fps and speed 2, a tick is about 0.033 s and is left unclamped.
        val eff = scaledDt.coerceAtMost(0.05f) // clamp max tick

        // --- Generate web on first frame ---
        if (webNodes.value.isEmpty()) {
          // The web is built only while there are no nodes. That frame does no other simulation.
          regenerateWeb(
            debrisList, w, h, strands, rings, webNodes, legAnchors, anchorGrid,
            lastW, lastH, spiderX, spiderY, spiderAngle,
            prevSpiderX, prevSpiderY, prevSpiderAngle,
            legs, gaitState,
            phase, catchTimer, phaseTimer,
            cocoonProgress, flyAlpha, speedRamp,
            idleTimer, targetX, targetY,
            fliesEaten, animTotalTime,
          )
          return@withFrameNanos
        }

        // --- Handle resize ---
        if (abs(w.floatValue - lastW.floatValue) > 1f || abs(h.floatValue - lastH.floatValue) > 1f) {
          val scaleX = if (lastW.floatValue > 0f) w.floatValue / lastW.floatValue else 1f
          val scaleY = if (lastH.floatValue > 0f) h.floatValue / lastH.floatValue else 1f
          stretchWeb(
            legs, strands, rings, webNodes, legAnchors, anchorGrid,
            spiderX, spiderY, targetX, targetY, catchX, catchY,
            prevSpiderX, prevSpiderY, spiderAngle, prevSpiderAngle,
            w, lastW, h, lastH,
            scaleX, scaleY,
          )
          // The simulation continues on the next frame
          return@withFrameNanos
        }

        // --- Accumulate total time, clamped ---
        animTotalTime.floatValue += eff
        // Clamping at 130 keeps the total just past the 120 s cutoff, so it stops growing without
        // bound.
        if (animTotalTime.floatValue > 130f) {
          animTotalTime.floatValue = 130f
        }

        // --- Force cycle end at cycle duration ---
        if (animTotalTime.floatValue >= 120f && phase.value != SpiderPhase.CYCLE_END) {
          phase.value = SpiderPhase.CYCLE_END
          phaseTimer.floatValue = 0.6f
        }

        // --- Animate wings and pedipalps ---
        wingPhase.floatValue += eff * 25f
        pedipalpPhase.floatValue += eff * 4f

        // Determine if fly should be visible (mouse on canvas and not in transition)
        val flyVisible = mouseOnCanvas.value && phase.value != SpiderPhase.COOLDOWN &&
          phase.value != SpiderPhase.EATING && phase.value != SpiderPhase.CATCHING &&
          phase.value != SpiderPhase.CYCLE_END

        // Fades at 3 per second, so a full fade in or out takes about 0.33 s.
        flyAlpha.floatValue = if (flyVisible) {
          (flyAlpha.floatValue + eff * 3f).coerceAtMost(1f)
        } else {
          (flyAlpha.floatValue - eff * 3f).coerceAtLeast(0f)
        }

        // Speed ramp while the mouse is on the canvas
        speedRamp.floatValue = if (mouseOnCanvas.value) {
          (speedRamp.floatValue + eff * 2f).coerceAtMost(1f)
        } else {
          (speedRamp.floatValue - eff * 2f).coerceAtLeast(0f)
        }

        when (phase.value) {
          SpiderPhase.IDLE, SpiderPhase.WALKING -> {
            // Check if mouse is on canvas -> start chasing
            if (mouseOnCanvas.value) {
              phase.value = SpiderPhase.CHASING
              // The switch takes effect on the next frame, and the spider does not move on this
              // one.
              return@withFrameNanos
            }

            // Idle wandering
            idleTimer.floatValue -= eff
            if (idleTimer.floatValue <= 0f) {
              // Pick new random target
              val nextNode = webNodes.value.randomOrNull()
              if (nextNode != null) {
                targetX.floatValue = nextNode.x
                targetY.floatValue = nextNode.y
              }
              // Between walks the spider waits 3 to 10 s.
              idleTimer.floatValue = 3f + Random.nextFloat() * 7f
              phase.value = SpiderPhase.WALKING
            }

            // Move toward target
            val dx = targetX.floatValue - spiderX.floatValue
            val dy = targetY.floatValue - spiderY.floatValue
            val dist = sqrt(dx * dx + dy * dy)
            // The 2 px dead zone keeps the spider from jittering at the target. It also avoids
            // dividing by a zero distance.
            if (dist > 2f) {
              val walkSpeed = 150f * eff
              // Capping the step at the remaining distance stops the spider overshooting and
              // oscillating around the target.
              spiderX.floatValue += dx / dist * walkSpeed.coerceAtMost(dist)
              spiderY.floatValue += dy / dist * walkSpeed.coerceAtMost(dist)
              val targetAngle = atan2(dy.toDouble(), dx.toDouble()).toFloat() * 180f / PI.toFloat()
              var angleDiff = targetAngle - spiderAngle.floatValue
              // Maps the turn into [-180, 180) so the spider takes the short way round, for any
              // difference above -540. Example: target 170, current -170 gives 340, then (880 %
              // 360) - 180 = -20.
              angleDiff = ((angleDiff + 540f) % 360f) - 180f
              // The turn rate closes eff * 10 of the gap, capped at 1. Example: at 60 fps, about
              // 17% per frame.
              spiderAngle.floatValue += angleDiff * (eff * 10f).coerceAtMost(1f)
            }

            // Velocities come from the position saved at the end of the previous frame. The angle
            // delta is converted to radians and wrapped before dividing. A zero tick yields zero
            // so the division never runs.
            updateLegs(
              legs, spiderX.floatValue, spiderY.floatValue, spiderAngle.floatValue,
              anchorGrid.value, eff, gaitState,
              velX = if (eff > 0f) (spiderX.floatValue - prevSpiderX.floatValue) / eff else 0f,
              velY = if (eff > 0f) (spiderY.floatValue - prevSpiderY.floatValue) / eff else 0f,
              angVel = if (eff > 0f) wrapAngleRad((spiderAngle.floatValue - prevSpiderAngle.floatValue) * PI.toFloat() / 180f) / eff else 0f,
            )
          }

          SpiderPhase.CHASING -> {
            // Mouse left -> back to idle
            if (!mouseOnCanvas.value) {
              // Clearing the catch timer means a returning mouse needs a full second near the
              // spider again.
              phase.value = SpiderPhase.IDLE
              catchTimer.floatValue = 0f
              return@withFrameNanos
            }

            // Track mouse position as target
            targetX.floatValue = mouseX.floatValue
            targetY.floatValue = mouseY.floatValue

            val dx = targetX.floatValue - spiderX.floatValue
            val dy = targetY.floatValue - spiderY.floatValue
            val dist = sqrt(dx * dx + dy * dy)

            // The ramp fills at 2 per second, so the chase speed rises from 150 to 360 px/s over
            // 0.5 s.
            val walkSpeed = 150f + 210f * speedRamp.floatValue
            if (dist > 2f) {
              val step = walkSpeed * eff
              spiderX.floatValue += dx / dist * step.coerceAtMost(dist)
              spiderY.floatValue += dy / dist * step.coerceAtMost(dist)
              val targetAngle = atan2(dy.toDouble(), dx.toDouble()).toFloat() * 180f / PI.toFloat()
              var angleDiff = targetAngle - spiderAngle.floatValue
              angleDiff = ((angleDiff + 540f) % 360f) - 180f
              spiderAngle.floatValue += angleDiff * (eff * 10f).coerceAtMost(1f)
            }

            // Close to the fly -> start catch after a short delay
            if (dist <= 60f) {
              catchTimer.floatValue += eff
              if (catchTimer.floatValue >= 1f) {
                phase.value = SpiderPhase.CATCHING
                // The catch point is frozen here. Later mouse movement does not move the cocoon or
                // the debris.
                catchX.floatValue = mouseX.floatValue
                catchY.floatValue = mouseY.floatValue
                phaseTimer.floatValue = 0f
                cocoonProgress.floatValue = 0f
              }
            } else {
              catchTimer.floatValue = 0f
            }

            updateLegs(
              legs, spiderX.floatValue, spiderY.floatValue, spiderAngle.floatValue,
              anchorGrid.value, eff, gaitState,
              velX = if (eff > 0f) (spiderX.floatValue - prevSpiderX.floatValue) / eff else 0f,
              velY = if (eff > 0f) (spiderY.floatValue - prevSpiderY.floatValue) / eff else 0f,
              angVel = if (eff > 0f) wrapAngleRad((spiderAngle.floatValue - prevSpiderAngle.floatValue) * PI.toFloat() / 180f) / eff else 0f,
            )
          }

          SpiderPhase.CATCHING -> {
            phaseTimer.floatValue += eff
            // The cocoon grows over 0.6 s. Example: at 0.3 s it is 0.5.
            cocoonProgress.floatValue = (phaseTimer.floatValue / 0.6f).coerceIn(0f, 1f)
            // Spider stays still while wrapping
            updateLegs(
              legs, spiderX.floatValue, spiderY.floatValue, spiderAngle.floatValue,
              anchorGrid.value, eff, gaitState,
              0f, 0f, 0f, false,
            )
            if (phaseTimer.floatValue >= 0.6f) {
              phase.value = SpiderPhase.EATING
              phaseTimer.floatValue = 0f
              debrisList.clear()
              debrisTimer.floatValue = 0f
            }
          }

          SpiderPhase.EATING -> {
            phaseTimer.floatValue += eff
            // Spawn debris particles
            debrisTimer.floatValue -= eff
            if (debrisTimer.floatValue <= 0f) {
              // nextInt's upper bound is exclusive, so each burst adds 2 or 3 particles, one burst
              // every 0.4 s.
              for (i in 0 until Random.nextInt(2, 4)) {
                debrisList.add(
                  Debris(
                    x = catchX.floatValue + (Random.nextFloat() * 2f - 1f) * 6f,
                    y = catchY.floatValue + (Random.nextFloat() * 2f - 1f) * 6f,
                    vx = (Random.nextFloat() * 2f - 1f) * 20f,
                    vy = (Random.nextFloat() * 2f - 1f) * 20f,
                  )
                )
              }
              debrisTimer.floatValue = 0.4f
            }
            // Update debris particles
            val debrisIter = debrisList.iterator()
            while (debrisIter.hasNext()) {
              val d = debrisIter.next()
              d.age += eff
              d.x += d.vx * eff
              d.y += d.vy * eff
              // Downward pull of 30 px/s². Particles live 2.5 s, and the draw fade reaches 0 at
              // that age.
              d.vy += 30f * eff
              if (d.age > 2.5f) {
                debrisIter.remove()
              }
            }
            // Spider stays still while eating
            updateLegs(
              legs, spiderX.floatValue, spiderY.floatValue, spiderAngle.floatValue,
              anchorGrid.value, eff, gaitState,
              0f, 0f, 0f, false,
            )
            if (phaseTimer.floatValue >= 3f) {
              // Count flies eaten
              fliesEaten.intValue += 1
              // The third fly ends the cycle. Earlier flies lead to a 10 s cooldown.
              if (fliesEaten.intValue >= 3) {
                // All flies eaten -> cycle end
                phase.value = SpiderPhase.CYCLE_END
                phaseTimer.floatValue = 0.6f
              } else {
                phase.value = SpiderPhase.COOLDOWN
                phaseTimer.floatValue = 10f
              }
            }
          }

          SpiderPhase.COOLDOWN -> {
            phaseTimer.floatValue -= eff
            // Spider stays still
            updateLegs(
              legs, spiderX.floatValue, spiderY.floatValue, spiderAngle.floatValue,
              anchorGrid.value, eff, gaitState,
              0f, 0f, 0f, false,
            )
            if (phaseTimer.floatValue <= 0f) {
              phase.value = SpiderPhase.IDLE
              idleTimer.floatValue = 3f + Random.nextFloat() * 7f
            }
          }

          SpiderPhase.CYCLE_END -> {
            phaseTimer.floatValue -= eff
            if (phaseTimer.floatValue <= 0f) {
              // Signal cycle complete
              currentOnCycleComplete.value()
              // With the previous size at 0, the next frame takes the resize branch with a scale
              // of 1, because the canvas then differs from 0 by more than 1 px.
              lastW.floatValue = 0f
              lastH.floatValue = 0f
            }
          }
        }

        // Save previous state for velocity calculation
        prevSpiderX.floatValue = spiderX.floatValue
        prevSpiderY.floatValue = spiderY.floatValue
        prevSpiderAngle.floatValue = spiderAngle.floatValue
      }
    }
  }

  // --- Main canvas ---
  Canvas(
    modifier = modifier
      .fillMaxSize()
      .onSizeChanged { newSize ->
        w.floatValue = newSize.width.toFloat()
        h.floatValue = newSize.height.toFloat()
      }
      .onPointerEvent(PointerEventType.Move) { event ->
        val pos = event.changes.firstOrNull()?.position
        if (pos != null) {
          mouseX.floatValue = pos.x
          mouseY.floatValue = pos.y
          // Any move over the canvas marks the mouse as present. Only an Exit event clears it.
          mouseOnCanvas.value = true
        }
      }
      .onPointerEvent(PointerEventType.Exit) {
        mouseOnCanvas.value = false
      }
  ) {
    // Web and spider coordinates are relative to the canvas centre and are offset by cx and cy
    // when drawn.
    val cx = size.width / 2f
    val cy = size.height / 2f
    // ========== RENDER ==========

    // 1. Web lines
    for (strand in strands.value) {
      val n1 = webNodes.value.getOrNull(strand.n1) ?: continue
      val n2 = webNodes.value.getOrNull(strand.n2) ?: continue
      when (strand.type) {
        StrandType.RADIAL -> drawLine(Color.White.copy(alpha = 0.12f), Offset(cx + n1.x, cy + n1.y), Offset(cx + n2.x, cy + n2.y), 0.9f)
        StrandType.SPIRAL -> drawLine(Color.White.copy(alpha = 0.15f), Offset(cx + n1.x, cy + n1.y), Offset(cx + n2.x, cy + n2.y), 0.8f)
        StrandType.FRAME -> drawLine(Color.White.copy(alpha = 0.22f), Offset(cx + n1.x, cy + n1.y), Offset(cx + n2.x, cy + n2.y), 1.8f)
        StrandType.DRAG -> drawLine(Color.White.copy(alpha = 0.08f), Offset(cx + n1.x, cy + n1.y), Offset(cx + n2.x, cy + n2.y), 0.7f)
      }
    }

    // 2. Anchor node dots
    for (gi in ROWS * COLS until webNodes.value.size) {
      val node = webNodes.value.getOrNull(gi) ?: continue
      drawCircle(Color.White.copy(alpha = 0.18f), 2f, Offset(cx + node.x, cy + node.y))
    }

    // 3. Spider body + legs
    val ang = spiderAngle.floatValue * PI.toFloat() / 180f
    val cosA = cos(ang)
    val sinA = sin(ang)

    drawSpider(
      cx, cy, spiderX.floatValue, spiderY.floatValue, ang,
      legs, webNodes.value,
      wingPhase.floatValue, pedipalpPhase.floatValue,
      phase.value, cocoonProgress.floatValue,
      catchX.floatValue, catchY.floatValue,
      debrisList, phaseTimer.floatValue,
      cosA, sinA,
    )

    // 4. Fly (when not spider-covered)
    val showFly = flyAlpha.floatValue > 0.01f &&
      phase.value != SpiderPhase.CATCHING && phase.value != SpiderPhase.EATING
    if (showFly) {
      val flyX = mouseX.floatValue
      val flyY = mouseY.floatValue
      // Body and wings turn with the wing phase
      rotate(wingPhase.floatValue * 0.3f * 180f / PI.toFloat(), Offset(flyX, flyY)) {
        // Body
        drawOval(
          color = Color(0xFF30581D),
          topLeft = Offset(flyX - 4f, flyY - 1.5f),
          size = Size(9f, 3f),
          alpha = (flyAlpha.floatValue * 230f / 255f).coerceIn(0f, 1f),
        )

        // Wings
        val wingColor = Color(200, 220, 255)
        val wingAlpha = (flyAlpha.floatValue * 150f / 255f).coerceIn(0f, 1f)
        val wingOffset = sin(wingPhase.floatValue.toDouble()).toFloat() * 3f
        drawOval(
          color = wingColor,
          topLeft = Offset(flyX - 3f, flyY - 5f + wingOffset),
          size = Size(6f, 6f),
          alpha = wingAlpha,
          style = Stroke(0.7f),
        )
        drawOval(
          color = wingColor,
          topLeft = Offset(flyX - 3f, flyY - 1f - wingOffset),
          size = Size(6f, 6f),
          alpha = wingAlpha,
          style = Stroke(0.7f),
        )
      }
    }

    // 5. Debris particles (during EATING)
    if (phase.value == SpiderPhase.EATING) {
      for (d in debrisList) {
        // Opacity is capped at 0.6 and falls linearly to 0 at 2.5 s of age.
        val alpha = (1f - d.age / 2.5f).coerceIn(0f, 0.6f)
        drawCircle(
          Color(0x30, 0x58, 0x1D).copy(alpha = alpha),
          d.size,
          Offset(cx + d.x, cy + d.y)
        )
      }
    }

    // 6. Cocoon progress (CATCHING)
    if (phase.value == SpiderPhase.CATCHING && cocoonProgress.floatValue > 0.01f) {
      val cocoonCenter = Offset(catchX.floatValue + cx, catchY.floatValue + cy)
      // The radius grows from 4 to 12 px as the wrap completes.
      val cocoonRadius = 4f + cocoonProgress.floatValue * 8f
      drawCircle(
        brush = Brush.radialGradient(
          colors = listOf(Color.White, Color.Transparent),
          center = cocoonCenter,
          radius = cocoonRadius,
        ),
        radius = cocoonRadius,
        center = cocoonCenter,
        alpha = (cocoonProgress.floatValue * 230f / 255f).coerceIn(0f, 1f),
      )
    }
  }
}
