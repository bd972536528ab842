package com.intellij.bro.simulations

import androidx.compose.ui.geometry.Offset
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/** Solve two-bone IK from [origin] to [target], choosing the knee side closest to [bias]. */
private fun solveIK(origin: Offset, target: Offset, thighLength: Float, shinLength: Float, bias: Offset): Offset {
    val dx = target.x - origin.x
    val dy = target.y - origin.y
    // The floor keeps the divisions below finite when the target coincides with the origin.
    val distance = sqrt(dx * dx + dy * dy).coerceAtLeast(0.001f)

    if (distance >= thighLength + shinLength) {
        // Fully extended
        val directionX = dx / distance
        val directionY = dy / distance
        return Offset(origin.x + directionX * thighLength, origin.y + directionY * thighLength)
    }

    // Law of cosines for the angle at the origin; the clamp keeps acos defined when the target is
    // closer than the two lengths can fold, or when rounding pushes the value past ±1.
    val cosAlpha = ((thighLength * thighLength + distance * distance - shinLength * shinLength) / (2 * thighLength * distance)).coerceIn(-1f, 1f)
    val alpha = acos(cosAlpha)
    val baseAngle = atan2(dy, dx)

    val candidateA = Offset(origin.x + cos(baseAngle + alpha) * thighLength, origin.y + sin(baseAngle + alpha) * thighLength)
    val candidateB = Offset(origin.x + cos(baseAngle - alpha) * thighLength, origin.y + sin(baseAngle - alpha) * thighLength)

    // Pick the knee on the preferred side
    val ndx = normalize(bias.x, bias.y)
    val vecA = normalize(candidateA.x - origin.x, candidateA.y - origin.y)
    val vecB = normalize(candidateB.x - origin.x, candidateB.y - origin.y)

    // On a tie, the knee at +alpha wins.
    return if (dot(vecA, ndx) >= dot(vecB, ndx)) candidateA else candidateB
}

private fun chooseLandingAnchor(
    anchorGrid: AnchorGrid?,
    leg: Leg,
    hipX: Float,
    hipY: Float,
    spiderX: Float,
    spiderY: Float,
    bodyAngleRad: Float,
    origin: Offset,
    searchRadius: Float,
): LegAnchor? {
    if (anchorGrid == null) return null

    var best: LegAnchor? = null
    var bestScore = Float.MAX_VALUE
    for (anchor in anchorGrid.nearby(origin.x, origin.y, searchRadius)) {
        // An anchor held by this same leg stays eligible; one held by another leg is skipped.
        if (anchor.occupant != null && anchor.occupant !== leg) continue

        val hipDist = dist(hipX, hipY, anchor.x, anchor.y)
        if (hipDist !in 24f..75f) continue

        val body = worldToBody(anchor.x, anchor.y, spiderX, spiderY, bodyAngleRad)
        val originError = dist(origin.x, origin.y, anchor.x, anchor.y)
        val forwardError = abs(body.x - leg.landingForward) * 0.9f
        val lateralError = abs(body.y - leg.landingLateral) * 1.1f
        val stanceError = when {
            // The forward band is widened by 8 behind and 16 ahead before the 4x penalty applies.
            body.x < leg.stanceMinForward + 8f -> (leg.stanceMinForward + 8f - body.x) * 4f
            body.x > leg.stanceMaxForward + 16f -> (body.x - leg.stanceMaxForward - 16f) * 4f
            else -> 0f
        }
        val reachError = abs(hipDist - leg.restDist) * 0.2f
        val score = originError + forwardError + lateralError + stanceError + reachError

        if (score < bestScore) {
            bestScore = score
            best = anchor
        }
    }
    // Null when no anchor passes the filters.
    return best
}

private fun computeSwingCurveDirection(bodyAngleRad: Float, leg: Leg): Offset {
    val forward = forwardVector(bodyAngleRad)
    val side = sideVector(forward, bodySideSign(leg))
    // Lower leg indices lean further forward in the swing curve.
    val foreAftBias = when (leg.legIdx) {
        0 -> 0.35f
        1 -> 0.22f
        2 -> 0.12f
        else -> 0.05f
    }
    return normalize(
        side.x * 0.95f + forward.x * foreAftBias,
        side.y * 0.95f + forward.y * foreAftBias,
    )
}

private fun renderedFootPosition(leg: Leg): Offset {
    if (leg.phase == LegMotionPhase.STANCE) return Offset(leg.anchorX, leg.anchorY)
    val t = leg.phaseTime
    // Smoothstep easing, assuming phaseTime runs 0..1: t=0.25 gives s=0.15625, and t=0.5 gives
    // 0.5.
    val s = t * t * (3f - 2f * t)
    val baseX = leg.swingStartX + (leg.swingEndX - leg.swingStartX) * s
    val baseY = leg.swingStartY + (leg.swingEndY - leg.swingStartY) * s
    // Lift is zero at both ends of the swing and peaks at swingHeight when t=0.5.
    val arc = sin(t * PI.toFloat()) * leg.swingHeight
    return Offset(
        baseX + leg.swingOutX * arc,
        baseY + leg.swingOutY * arc,
    )
}
