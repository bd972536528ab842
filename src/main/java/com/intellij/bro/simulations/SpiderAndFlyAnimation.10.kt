package com.intellij.bro.simulations

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/* ──────────────────────────── Leg init ──────────────────────────── */

@Composable
internal fun SpiderAndFlyAnimation(modifier: Modifier = Modifier) {
  val density = LocalDensity.current.density

  var w by remember { mutableFloatStateOf(0f) }
  var h by remember { mutableFloatStateOf(0f) }

  val strands = remember { mutableStateOf(listOf<Strand>()) }
  val rings = remember { mutableStateOf(listOf<RingLayer>()) }
  val webNodes = remember { mutableStateOf(listOf<WebNode>()) }

  val legAnchors = remember { mutableStateOf(listOf<LegAnchor>()) }
  val anchorGrid = remember { mutableStateOf(AnchorGrid(emptyList())) }
  val lastW = remember { mutableFloatStateOf(0f) }
  val lastH = remember { mutableFloatStateOf(0f) }

  // Spider pose
  val spiderX = remember { mutableFloatStateOf(0f) }
  val spiderY = remember { mutableFloatStateOf(0f) }
  val spiderAngle = remember { mutableFloatStateOf(0f) }

  // Previous pose for velocity
  val prevSpiderX = remember { mutableFloatStateOf(0f) }
  val prevSpiderY = remember { mutableFloatStateOf(0f) }
  val prevSpiderAngle = remember { mutableFloatStateOf(0f) }

  val legs = remember {
    // Legs 0–3 are the left side (side -1) and 4–7 the right (side 1). Per-side indices 1 and 2
    // form group 0, and indices 0 and 3 form group 1.
    Array(8) { i ->
      val isLeft = i < 4
      val side = if (isLeft) -1 else 1
      val index = i % 4
      val group = if (index == 1 || index == 2) 0 else 1
      val angleDeg = RestProfiles.legAngleDeg(isLeft, index)
      val angleRad = (angleDeg * PI / 180.0).toFloat()

      val forwardRatio = RestProfiles.forwardRatio(index)
      val lateralRatio = RestProfiles.lateralRatio(index)
      val swingHeightRatio = RestProfiles.swingHeightRatio(index)

      // Body size estimate scaled by density, 3 wide by 6 long. At density 2 that is 6 by 12 px.
      val widthEst = 3f * density
      val heightEst = 6f * density

      val localRestX = heightEst * forwardRatio
      val localRestY = side * widthEst * lateralRatio

      val hipRadius = (heightEst * 0.65f)

      val pairOutwardBias = side * (widthEst * 0.10f)
      // Lands a bit wider than rest, plus an outward bias. At density 1 with lateralRatio 1: 3*1.1
      // + 0.3 = 3.6 px on the right, -3.6 on the left.
      val landingLateral = side * widthEst * (lateralRatio * 1.10f) + pairOutwardBias

      // Reach values are divided by heightEst, so they stay the same at every density. With
      // forwardRatio 0.5: forward = 1.05 + 0.375 = 1.425 and back = 0.55 - 0.275 = 0.275.
      val reachForwardNorm = ((heightEst * 1.05f) + heightEst * (0.75f * forwardRatio)) / heightEst
      val reachLateralNorm = (widthEst * 0.85f) / heightEst
      val reachBackNorm = ((heightEst * 0.55f) + heightEst * (-0.55f * forwardRatio)) / heightEst

      Leg(
        side = side,
        index = index,
        group = group,
        restAngleDeg = angleDeg,
        restAngleRad = angleRad,
        localRestX = localRestX,
        localRestY = localRestY,
        hipRadius = hipRadius,
        landingForward = localRestX,
        landingLateral = landingLateral,
        swingHeight = heightEst * swingHeightRatio,
        reachForward = reachForwardNorm,
        reachLateral = reachLateralNorm,
        reachBack = reachBackNorm
      )
    }
  }

  val gait = remember { GaitState() }
  val phase = remember { mutableStateOf(SpiderPhase.IDLE) }
  val catchTimer = remember { mutableFloatStateOf(0f) }
  val phaseTimer = remember { mutableFloatStateOf(0f) }

  val cocoonProgress = remember { mutableFloatStateOf(0f) }
  val flyAlpha = remember { mutableFloatStateOf(0f) }
  val speedRamp = remember { mutableFloatStateOf(0f) }

  val debris = remember { mutableStateListOf<Debris>() }

  // First idle pause lasts between 3 and 10.
  val idleTimer = remember { mutableFloatStateOf(3f + Random.nextFloat() * 7f) }
  val targetX = remember { mutableFloatStateOf(0f) }
  val targetY = remember { mutableFloatStateOf(0f) }

  val fliesEaten = remember { mutableIntStateOf(0) }
  val animTotalTime = remember { mutableFloatStateOf(0f) }

  // Releases every anchor, then plants each leg on the anchor nearest its resting landing spot
  // around (sx, sy), falling back to the ideal landing point when no anchor is in reach.
  fun initLegsAtSpider(sx: Float, sy: Float, angle: Float) {
    val bodyAngleRad = angle * PI.toFloat() / 180f
    // Clear all claims first so anchors held from a previous web or pose do not block any leg.
    legAnchors.value.forEach { it.occupant = null }
    legs.forEach { leg ->
      configureLegProfile(leg, 0f, 0f)
      val desired = bodyToWorld(sx, sy, bodyAngleRad, leg.landingForward, leg.landingLateral)
      val restRad = leg.restAngleDeg * PI.toFloat() / 180f
      // Hip point sits 24 px from the body centre along the leg's rest angle, rotated by the body
      // angle.
      val hipX = sx + cos(bodyAngleRad + restRad) * 24f
      val hipY = sy + sin(bodyAngleRad + restRad) * 24f
      val claimed = chooseLandingAnchor(anchorGrid.value, leg, hipX, hipY, sx, sy, bodyAngleRad, desired, 99f)
      leg.plantedAnchor = claimed
      // Claiming right away lets the legs handled after this one see the anchor as occupied.
      claimed?.occupant = leg
      leg.anchorX = claimed?.x ?: desired.x
      leg.anchorY = claimed?.y ?: desired.y
      leg.phase = LegMotionPhase.STANCE
      leg.phaseTime = 0f
      leg.stepCooldown = 0f
      leg.swingStartX = leg.anchorX
      leg.swingStartY = leg.anchorY
      leg.swingEndX = leg.anchorX
      leg.swingEndY = leg.anchorY
      leg.swingTargetAnchor = null
      leg.swingHeight = 0f
      leg.swingOutX = 0f
      leg.swingOutY = 0f
    }
    // Gait restarts from group 0 with a fresh wave, so the first step after a reset is
    // predictable.
    gait.nextGroup = 0
    gait.nextWaveIndex = 0
    gait.waveTimer = 0f
  }

  fun regenerateWeb() {
    val (newStrands, newRings, newNodes) = generateWeb(w, h)
    strands.value = newStrands
    rings.value = newRings
    webNodes.value = newNodes

    val newAnchors = generateLegAnchors(newStrands, newRings)
    legAnchors.value = newAnchors
    anchorGrid.value = AnchorGrid(newAnchors)

    // Records the size this web was built for.
    lastW.floatValue = w
    lastH.floatValue = h

    // With no web nodes, the spider starts at the centre of the area.
    val startNode = webNodes.value.randomOrNull()
    if (startNode != null) {
      spiderX.floatValue = startNode.x
      spiderY.floatValue = startNode.y
    } else {
      spiderX.floatValue = w / 2f
      spiderY.floatValue = h / 2f
    }
    spiderAngle.floatValue = 0f

    // Previous pose equals the current one, so the first velocity is zero instead of a jump from
    // the old spot.
    prevSpiderX.floatValue = spiderX.floatValue
    prevSpiderY.floatValue = spiderY.floatValue
    prevSpiderAngle.floatValue = spiderAngle.floatValue

    initLegsAtSpider(
      sx = spiderX.floatValue,
      sy = spiderY.floatValue,
      angle = spiderAngle.floatValue
    )

    phase.value = SpiderPhase.IDLE
    catchTimer.floatValue = 0f
    phaseTimer.floatValue = 0f
    cocoonProgress.floatValue = 0f
    debris.clear()
    flyAlpha.floatValue = 0f
    speedRamp.floatValue = 0f
    idleTimer.floatValue = 3f + Random.nextFloat() * 7f

    // Target set to the spider's own spot, so no move is pending.
    targetX.floatValue = spiderX.floatValue
    targetY.floatValue = spiderY.floatValue

    fliesEaten.intValue = 0
    animTotalTime.floatValue = 0f
  }
}
