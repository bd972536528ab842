package com.intellij.bro.simulations

import androidx.compose.ui.geometry.Offset
import com.intellij.bro.utils.SimulationColors
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

// Tuning constants, the web colour, and helpers for vector maths, body-frame conversion and leg gait profiles
// of the spider-and-fly animation.

private const val IDLE_SPEED = 150f
private const val CHASE_SPEED = 360f
private const val CATCH_RADIUS = 60f
private const val CATCH_HOLD = 1f
private const val COCOON_TIME = 0.6f
private const val EAT_TIME = 3f
private const val COOLDOWN_TIME = 10f

private const val STEP_ANIM = 0.12f
private const val STEP_GAP = 0.06f
private const val GAIT_WAVE_GAP = 0.035f
private const val MIN_REACH = 24f
private const val MAX_REACH = 75f
private const val MIN_STEP_DISTANCE = 10f
private const val SWING_HEIGHT_MIN = 8f
private const val SWING_HEIGHT_MAX = 22f
private const val LATERAL_TOLERANCE = 14f

private val webColor = SimulationColors.webStrand

private fun dist(x0: Float, y0: Float, x1: Float, y1: Float): Float {
    val dx = x1 - x0
    val dy = y1 - y0
    return sqrt(dx * dx + dy * dy)
}

private fun normalize(x: Float, y: Float): Offset {
    val len = sqrt(x * x + y * y)
    // Near-zero vectors give Offset.Zero rather than dividing by a tiny length.
    return if (len <= 0.001f) Offset.Zero else Offset(x / len, y / len)
}

private fun dot(a: Offset, b: Offset): Float = a.x * b.x + a.y * b.y

private fun wrapAngleRad(angle: Float): Float {
    var a = angle
    while (a > PI) a -= 2f * PI.toFloat()
    while (a < -PI) a += 2f * PI.toFloat()
    return a
}

private fun forwardVector(angleRad: Float): Offset = Offset(cos(angleRad), sin(angleRad))

private fun sideVector(forward: Offset, sideSign: Int): Offset {
    return Offset(-forward.y * sideSign, forward.x * sideSign)
}

private fun bodyLeftVector(forward: Offset): Offset = Offset(-forward.y, forward.x)

/**
 * A rest angle of exactly zero counts as the left side.
 */
private fun bodySideSign(leg: Leg): Int = if (leg.restAngleDeg >= 0f) 1 else -1

private fun kneeForwardBias(legIdx: Int): Float {
    return when (legIdx) {
        0 -> 0.55f
        1 -> 0.25f
        2 -> -0.05f
        else -> -0.28f
    }
}

// Alternating tripod-style grouping: legs with the same side/index parity share a group.
private fun gaitGroup(leg: Leg): Int {
    // Neighbouring legs on one side land in different groups, and so do same-index legs on
    // opposite sides.
    return if ((bodySideSign(leg) > 0) == (leg.legIdx % 2 == 0)) 0 else 1
}

private fun waveRank(leg: Leg): Int {
    return when (leg.legIdx) {
        0 -> 2
        2 -> 1
        3 -> 0
        else -> 3
    }
}

private fun bodyToWorld(
    originX: Float,
    originY: Float,
    bodyAngleRad: Float,
    forwardAmount: Float,
    lateralAmount: Float,
): Offset {
    val forward = forwardVector(bodyAngleRad)
    val left = bodyLeftVector(forward)
    return Offset(
        x = originX + forward.x * forwardAmount + left.x * lateralAmount,
        y = originY + forward.y * forwardAmount + left.y * lateralAmount,
    )
}

private fun worldToBody(
    pointX: Float,
    pointY: Float,
    originX: Float,
    originY: Float,
    bodyAngleRad: Float,
): Offset {
    val forward = forwardVector(bodyAngleRad)
    val left = bodyLeftVector(forward)
    val dx = pointX - originX
    val dy = pointY - originY
    // This projects onto the orthonormal forward and left axes, so it undoes bodyToWorld up to
    // float rounding.
    return Offset(
        x = dx * forward.x + dy * forward.y,
        y = dx * left.x + dy * left.y,
    )
}

private fun configureLegProfile(leg: Leg, speedNorm: Float, turnRateRad: Float) {
    val sideSign = bodySideSign(leg).toFloat()
    // Turn rate is scaled by 2.8 and clamped to [-1, 1], so 1.4 becomes 0.5. The sign flips per
    // side, so a turn pushes the two sides' legs in opposite directions.
    val turnNorm = (turnRateRad / 2.8f).coerceIn(-1f, 1f)
    val turnForwardBias = sideSign * turnNorm
    val baseLateral = when (leg.legIdx) {
        0 -> 50f
        1 -> 62f
        2 -> 64f
        else -> 56f
    }
    val baseForward = when (leg.legIdx) {
        0 -> 28f
        1 -> 16f
        2 -> -4f
        else -> -18f
    }
    val speedForward = when (leg.legIdx) {
        0 -> 8f
        1 -> 6f
        2 -> 4f
        else -> 3f
    }
    val baseMinForward = when (leg.legIdx) {
        0 -> -8f
        1 -> -18f
        2 -> -34f
        else -> -46f
    }
    val baseMaxForward = when (leg.legIdx) {
        0 -> 30f
        1 -> 22f
        2 -> 12f
        else -> 4f
    }
    // For leg 0 on the left side, with speedNorm 1 and turnRateRad 1.4, this gives 28 + 8 + 0.5 *
    // 5 = 38.5.
    leg.landingForward = baseForward + speedForward * speedNorm + turnForwardBias * 5f
    // A positive bias moves the legs on both sides outward. Left leg 0 gets 50 + 3 and right leg 0
    // gets -50 - 3.
    leg.landingLateral = baseLateral * sideSign + turnForwardBias * 6f
    // A positive bias widens the stance window at both ends. For leg 0 with bias 0.5, the range
    // becomes -10 to 32.5.
    leg.stanceMinForward = baseMinForward - turnForwardBias * 4f
    leg.stanceMaxForward = baseMaxForward + turnForwardBias * 5f
}
