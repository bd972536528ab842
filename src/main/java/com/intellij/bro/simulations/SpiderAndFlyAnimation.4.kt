package com.intellij.bro.simulations

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

// Advances swing and stance timing of every leg, then picks at most one stance leg that has drifted
// out of its comfortable range and starts its swing, alternating gait groups and wave ranks.
private fun updateLegs(
  legs: Array<Leg>,
  spiderX: Float,
  spiderY: Float,
  spiderAngle: Float,
  anchorGrid: AnchorGrid,
  eff: Float,
  gaitState: GaitState,
  bodyVelX: Float,
  bodyVelY: Float,
  turnRateRad: Float,
  allowNewSteps: Boolean = true,
) {
  val bodyAngleRad = spiderAngle * PI.toFloat() / 180f
  val speed = sqrt(bodyVelX * bodyVelX + bodyVelY * bodyVelY)
  // A speed of 360 or more counts as full speed, and 180 gives 0.5.
  val speedNorm = (speed / 360f).coerceIn(0f, 1f)

  legs.forEach { leg ->
    configureLegProfile(leg, speedNorm, turnRateRad)
  }

  legs.forEach { leg ->
    if (leg.phase == LegMotionPhase.SWING) {
      // A swing takes 0.12 of eff in total. For example, eff 0.03 moves it a quarter of the way.
      leg.phaseTime = (leg.phaseTime + eff / 0.12f).coerceAtMost(1f)
      if (leg.phaseTime >= 1f) {
        // swing finished: plant the foot at the swing end
        leg.phase = LegMotionPhase.STANCE
        leg.phaseTime = 0f
        leg.anchorX = leg.swingEndX
        leg.anchorY = leg.swingEndY
        leg.plantedAnchor = leg.swingTargetAnchor
        leg.swingTargetAnchor = null
        leg.stepCooldown = 0.06f
      }
    } else {
      leg.stepCooldown = (leg.stepCooldown - eff).coerceAtLeast(0f)
    }
  }

  gaitState.waveTimer = (gaitState.waveTimer - eff).coerceAtLeast(0f)
  // Swings in flight still finish while new steps are blocked. The 0.035 timer set below spaces
  // out step starts.
  if (!allowNewSteps || gaitState.waveTimer > 0f) {
    return
  }

  val candidates = mutableListOf<LegStepCandidate>()
  legs.filter { it.phase == LegMotionPhase.STANCE && it.stepCooldown <= 0f }.forEach { leg ->
    val restRad = leg.restAngleDeg * PI.toFloat() / 180f
    val hipDist = 24f
    val hipX = spiderX + cos(bodyAngleRad + restRad) * hipDist
    val hipY = spiderY + sin(bodyAngleRad + restRad) * hipDist
    val hipToAnchorX = leg.anchorX - hipX
    val hipToAnchorY = leg.anchorY - hipY
    val reach = sqrt(hipToAnchorX * hipToAnchorX + hipToAnchorY * hipToAnchorY)

    // anchor position in body space: high bits forward, low bits lateral
    val local = worldToBody(leg.anchorX, leg.anchorY, spiderX, spiderY, bodyAngleRad)
    // Overruns are zero while the foot is inside the stance window. Only the distance past either
    // edge counts.
    val rearOverrun = (leg.stanceMinForward - Float.fromBits((local shr 32).toInt())).coerceAtLeast(0f)
    val frontOverrun = (Float.fromBits((local shr 32).toInt()) - leg.stanceMaxForward).coerceAtLeast(0f)
    val lateralError = abs(Float.fromBits((local and 0xFFFFFFFFL).toInt()) - leg.landingLateral)
    val reachOff =
      if (reach > 75f) {
        reach - 75f
      } else if (reach < 24f) {
        24f - reach
      } else {
        0f
      }

    val shouldStep = rearOverrun > 0f || frontOverrun > 0f || lateralError > 14f || reachOff > 0f
    if (shouldStep) {
      val desired = bodyToWorld(spiderX, spiderY, bodyAngleRad, leg.landingForward, leg.landingLateral)
      val candidateAnchor =
        chooseLandingAnchor(
          anchorGrid,
          leg,
          hipX,
          hipY,
          spiderX,
          spiderY,
          bodyAngleRad,
          desired,
          26f + speedNorm * 10f,
        )
      val targetX = candidateAnchor?.x ?: Float.fromBits((desired shr 32).toInt())
      val targetY = candidateAnchor?.y ?: Float.fromBits((desired and 0xFFFFFFFFL).toInt())
      val stepLength = dist(leg.anchorX, leg.anchorY, targetX, targetY)
      // Steps shorter than 10 are dropped so a foot never shuffles in place.
      if (stepLength >= 10f) {
        val urgency = rearOverrun * 2.4f + frontOverrun * 1.5f + lateralError * 0.4f + reachOff * 1.8f
        candidates.add(
          LegStepCandidate(
            leg,
            candidateAnchor,
            targetX,
            targetY,
            urgency,
            stepLength,
            leg.gaitGroup(),
            leg.waveRank(),
          ),
        )
      }
    }
  }

  if (candidates.isEmpty()) {
    return
  }

  // prefer the expected gait group and wave rank, falling back to the most urgent leg
  val currentGroup = candidates.filter { it.group == gaitState.nextGroup }
  val candidate =
    if (currentGroup.isEmpty()) {
      candidates.maxByOrNull { it.urgency }
    } else {
      currentGroup.filter { it.waveRank == gaitState.nextWaveIndex }.maxByOrNull { it.urgency }
        ?: currentGroup.maxByOrNull { it.urgency }
    }
  val chosen = candidate ?: return

  val leg = chosen.leg
  val targetAnchor = chosen.targetAnchor
  // If another leg holds the chosen anchor, no step starts this tick and no other candidate is
  // tried. The wave timer stays expired, so selection runs again next tick.
  if (targetAnchor != null && targetAnchor.occupant != null && targetAnchor.occupant !== leg) {
    return
  }

  leg.plantedAnchor?.let {
    if (it.occupant === leg) {
      it.occupant = null
    }
  }
  // The target is reserved when the swing starts, so no other leg can pick it mid-swing.
  targetAnchor?.occupant = leg

  leg.plantedAnchor = null
  leg.swingTargetAnchor = targetAnchor
  leg.phase = LegMotionPhase.SWING
  leg.phaseTime = 0f
  leg.swingStartX = leg.anchorX
  leg.swingStartY = leg.anchorY
  leg.swingEndX = chosen.targetX
  leg.swingEndY = chosen.targetY
  // Step length 40 at speedNorm 0.5 gives 8 + 5.6 + 2.5 = 16.1, clamped to the range 8 to 22.
  leg.swingHeight = (8f + chosen.stepLength * 0.14f + speedNorm * 5f).coerceIn(8f, 22f)
  val swingDir = computeSwingCurveDirection(bodyAngleRad, leg)
  leg.swingOutX = Float.fromBits((swingDir shr 32).toInt())
  leg.swingOutY = Float.fromBits((swingDir and 0xFFFFFFFFL).toInt())
  leg.stepCooldown = 0f

  val startedGroup = chosen.group
  gaitState.nextGroup = 1 - startedGroup
  if (startedGroup == 1) {
    // Groups alternate 0, 1, 0, ... and the wave rank advances only after a group 1 step, cycling
    // 0 to 3.
    gaitState.nextWaveIndex = (gaitState.nextWaveIndex + 1) % 4
  }
  gaitState.waveTimer = 0.035f
}
