/*
 * Animates a spider that wanders a randomly generated orb web, chases the pointer as a fly, wraps
 * it in a cocoon and eats it, all drawn on a Compose Canvas. The composable keeps every piece of
 * simulation state in remembered snapshot holders. A frame loop in LaunchedEffect reads those
 * holders, advances a phase machine (idle, walking, chasing, catching, eating, cooldown, cycle
 * end) and writes them back, while the Canvas reads the same holders to draw. Legs walk on
 * footholds scattered along strands and rings: updateLegs plans steps from body-frame profiles, a
 * spatial anchor lookup and gait alternation, and drawing solves two-bone IK for each leg. The web
 * is built on the first frame, rescaled in place when the canvas resizes, and rebuilt after each
 * cycle ends, which also fires the completion callback.
 */
package com.intellij.bro.simulations

import androidx.compose.ui.geometry.Offset
import com.intellij.bro.utils.SimulationColors
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.min
import kotlin.random.Random
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.atan2
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.withTransform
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.unit.IntSize

// Tuning constants, the web colour, and helpers for vector maths, body-frame conversion and leg gait profiles
// of the spider-and-fly animation.

private const val IDLE_SPEED = 150f
/**
 * The chase loop reaches 150 + 210 = 360 px/s at full ramp, which matches this value. updateLegs
 * divides body speed by it to get speedNorm in [0, 1].
 */
private const val CHASE_SPEED = 360f
/**
 * Pointer distance, in pixels, inside which the catch hold timer runs.
 */
private const val CATCH_RADIUS = 60f
/**
 * Seconds the pointer must stay inside CATCH_RADIUS, accumulated over consecutive frames, before
 * catching starts. Leaving the radius resets the count.
 */
private const val CATCH_HOLD = 1f
/**
 * cocoonProgress is phaseTimer divided by this value. So it also sets when the wing ghosts are
 * gone (at half progress) and when eating begins.
 */
private const val COCOON_TIME = 0.6f
/**
 * Eating lasts three seconds and drives the cocoon shrink. Cooldown then keeps the fly hidden for
 * ten seconds before the spider idles again.
 */
private const val EAT_TIME = 3f
private const val COOLDOWN_TIME = 10f

/**
 * Swing duration in seconds. phaseTime gains eff / 0.12 per frame, so a swing spans about seven to
 * eight frames at 60 fps.
 */
private const val STEP_ANIM = 0.12f
/**
 * Rest time a leg must stand after planting before it may step again.
 */
private const val STEP_GAP = 0.06f
/**
 * Minimum gap between any two new swings across all legs, which spreads step starts over several
 * frames.
 */
private const val GAIT_WAVE_GAP = 0.035f
/**
 * Hip-to-foothold distance window in pixels. Anchors outside it are never chosen, and a planted
 * foot outside it triggers a step.
 */
private const val MIN_REACH = 24f
private const val MAX_REACH = 75f
/**
 * Steps shorter than this are dropped, so a leg does not shuffle onto an almost identical point.
 */
private const val MIN_STEP_DISTANCE = 10f
/**
 * Bounds for the peak height of the swing arc.
 */
private const val SWING_HEIGHT_MIN = 8f
private const val SWING_HEIGHT_MAX = 22f
/**
 * Allowed sideways drift, in body-frame pixels, of a planted foot from its landingLateral before
 * it must step.
 */
private const val LATERAL_TOLERANCE = 14f

private val webColor = SimulationColors.webStrand

private fun dist(x0: Float, y0: Float, x1: Float, y1: Float): Float {
    val dx = x1 - x0
    val dy = y1 - y0
    return sqrt(dx * dx + dy * dy)
}

/**
 * Returns the unit vector, or zero for a near-zero vector. Callers such as the IK knee picker then
 * get a zero dot product instead of a division by zero.
 */
private fun normalize(x: Float, y: Float): Offset {
    val len = sqrt(x * x + y * y)
    return if (len <= 0.001f) Offset.Zero else Offset(x / len, y / len)
}

private fun dot(a: Offset, b: Offset): Float = a.x * b.x + a.y * b.y

/**
 * Brings a radian angle into [-π, π] by whole turns. Example: 4 rad becomes 4 − 2π ≈ −2.28.
 */
private fun wrapAngleRad(angle: Float): Float {
    var a = angle
    while (a > PI) a -= 2f * PI.toFloat()
    while (a < -PI) a += 2f * PI.toFloat()
    return a
}

private fun forwardVector(angleRad: Float): Offset = Offset(cos(angleRad), sin(angleRad))

/**
 * Perpendicular of forward, flipped by sideSign. Forward (1, 0) gives (0, 1) for +1 and (0, −1)
 * for −1; bodyLeftVector is the +1 case.
 */
private fun sideVector(forward: Offset, sideSign: Int): Offset {
    return Offset(-forward.y * sideSign, forward.x * sideSign)
}

private fun bodyLeftVector(forward: Offset): Offset = Offset(-forward.y, forward.x)

/**
 * Legs with a non-negative rest angle count as side +1 and the rest as −1. In the legs array this
 * splits the four positive-angle legs from the four negative-angle ones.
 */
private fun bodySideSign(leg: Leg): Int = if (leg.restAngleDeg >= 0f) 1 else -1

/**
 * Forward weight of the knee preference used when drawing. Front legs bend their knees forward and
 * rear legs backward; index 3 and anything above share the last value.
 */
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
    // Example: index 0 on side +1 gives true == true, so group 0. Index 1 on side +1 gives group
    // 1, and index 0 on side −1 gives false == true, so group 1. Neighbours along a side, and
    // mirrored legs across sides, therefore land in opposite groups.
    return if ((bodySideSign(leg) > 0) == (leg.legIdx % 2 == 0)) 0 else 1
}

/**
 * Order in which gait waves prefer legs: rank 0 is index 3, then index 2, then index 0, and index
 * 1 (or any other) is rank 3. updateLegs compares this rank with nextWaveIndex, which cycles 0 to
 * 3.
 */
private fun waveRank(leg: Leg): Int {
    return when (leg.legIdx) {
        0 -> 2
        2 -> 1
        3 -> 0
        else -> 3
    }
}

/**
 * Converts a body-frame offset (forward along the heading, lateral toward the left vector) into
 * world coordinates. Example: origin (100, 100), angle 0, forward 10 and lateral 5 give (110,
 * 105).
 */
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

/**
 * Inverse of bodyToWorld: projects the offset from origin onto the forward and left unit vectors.
 * So (110, 105) with origin (100, 100) and angle 0 maps back to forward 10, lateral 5.
 */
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
    return Offset(
        x = dx * forward.x + dy * forward.y,
        y = dx * left.x + dy * left.y,
    )
}

/**
 * Recomputes, every frame, the leg's target landing spot and its allowed stance window in body
 * coordinates, from its index, side, speed and turn rate. The stance window decides when
 * updateLegs makes the leg step, and the landing spot decides where it steps to.
 */
private fun configureLegProfile(leg: Leg, speedNorm: Float, turnRateRad: Float) {
    val sideSign = bodySideSign(leg).toFloat()
    // Turn rate is scaled so that 2.8 rad/s saturates at ±1. turnForwardBias then has opposite
    // signs on the two sides, pushing one side's landing forward and the other side's back.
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
    // Example: index 0, side +1, speedNorm 1, no turn gives landingForward 28 + 8 = 36,
    // landingLateral 50 and a window of −8 to 30. With side −1 and turnRate 1.4 (turnNorm 0.5,
    // bias −0.5), landingForward is 28 + 8 − 2.5 = 33.5 and landingLateral is −50 − 3 = −53.
    leg.landingForward = baseForward + speedForward * speedNorm + turnForwardBias * 5f
    leg.landingLateral = baseLateral * sideSign + turnForwardBias * 6f
    leg.stanceMinForward = baseMinForward - turnForwardBias * 4f
    leg.stanceMaxForward = baseMaxForward + turnForwardBias * 5f
}

/** A foothold on the web; at most one leg holds it, and resizing scales it in place. */
internal class LegAnchor(var x: Float, var y: Float) {
  /**
   * Leg that has reserved or planted on this anchor. updateLegs sets it when a swing starts and
   * clears it only when that same leg leaves; chooseLandingAnchor skips anchors held by other
   * legs.
   */
  var occupant: Leg? = null
}

/** A point of the web that the spider can walk to or start on. */
internal class WebNode(var x: Float, var y: Float)

/**
 * Spatial hash of anchors into square cells of cellSize pixels, so leg searches only inspect
 * nearby cells. Cells are keyed from anchor positions at construction. Anchors moved later are
 * found in the right cell only after a new grid is built, as stretchWeb does.
 */
internal class AnchorGrid(
  anchors: List<LegAnchor>,
  private val cellSize: Float = 40f,
) {
  private val grid = HashMap<Long, MutableList<LegAnchor>>()
  init {
    for (a in anchors) {
      grid.getOrPut(cellKey(a.x, a.y)) { mutableListOf() }.add(a)
    }
  }
  /**
   * Packs the floored cell coordinates as cx * 1,000,000 + cy. Example: x 85, y 10 with 40 px
   * cells gives cell (2, 0) and key 2,000,000. nearby builds the same key inline, so the two
   * formulas must change together.
   */
  private fun cellKey(x: Float, y: Float): Long {
    val cx = floor(x / cellSize).toLong()
    val cy = floor(y / cellSize).toLong()
    return cx * 1_000_000L + cy
  }
  fun nearby(x: Float, y: Float, radius: Float): List<LegAnchor> {
    // Scans a square of cells one wider than the radius needs, then filters by exact distance.
    // Example: radius 26 with 40 px cells gives r = 1 + 1 = 2, a 5 × 5 block of cells. Result
    // order follows the cell scan order, which decides ties in chooseLandingAnchor.
    val r = ceil(radius / cellSize).toInt() + 1
    val gcx = floor(x / cellSize).toInt()
    val gcy = floor(y / cellSize).toInt()
    val result = mutableListOf<LegAnchor>()
    for (dx in -r..r) for (dy in -r..r) {
      grid[(gcx + dx) * 1_000_000L + (gcy + dy)]?.forEach { a ->
        val d = dist(x, y, a.x, a.y)
        if (d <= radius) result.add(a)
      }
    }
    return result
  }
}

// ── Web generation ────────────────────────────────────────────────────────────

private fun generateWeb(w: Float, h: Float): Triple<List<Strand>, List<RingLayer>, List<WebNode>> {
    // Builds a random orb web for a w × h canvas: radial strands from a hub, rings sampled along
    // those strands, and the walkable nodes. The hub lies within ±8% of the smaller side from the
    // canvas centre.
    val minDim = min(w, h)
    val cx     = w / 2 + (Random.nextFloat() * 2 - 1) * minDim * 0.08f
    val cy     = h / 2 + (Random.nextFloat() * 2 - 1) * minDim * 0.08f

    // nextInt's upper bound is exclusive, so there are 20 to 27 strands, evenly spaced and each
    // jittered.
    val strandCount = Random.nextInt(20, 28)
    val strands = MutableList(strandCount) { i ->
        val baseAngle = i * (2 * PI.toFloat() / strandCount)
        val jitter    = (Random.nextFloat() * 2 - 1) * 0.17453294f   // ±10°
        val angle     = baseAngle + jitter
        val dx = cos(angle); val dy = sin(angle)
        // Distance along the ray from the hub to the first canvas edge it hits; coerceAtLeast
        // stops division by zero for rays along an axis. Example: on a 500 × 500 canvas with the
        // hub at (250, 250) and angle 0, dx is 1 and dy is 0, giving min(250, 250 / 0.001) = 250.
        val maxDist = when {
            dx > 0f -> min((w - cx) / dx.coerceAtLeast(0.001f),
                if (dy > 0f) (h - cy) / dy.coerceAtLeast(0.001f) else cy   / (-dy).coerceAtLeast(0.001f))
            dx < 0f -> min(cx / (-dx).coerceAtLeast(0.001f),
                if (dy > 0f) (h - cy) / dy.coerceAtLeast(0.001f) else cy   / (-dy).coerceAtLeast(0.001f))
            dy > 0f -> (h - cy) / dy.coerceAtLeast(0.001f)
            else     -> cy     / (-dy).coerceAtLeast(0.001f)
        }
        // Shortening keeps the strand tips from passing the edge.
        val len = maxDist * (0.92f + Random.nextFloat() * 0.08f)   // 92–100% of limit
        Strand(Offset(cx, cy), Offset(cx + dx * len, cy + dy * len))
    }

    // There are 10 to 15 rings. Ring r sits at fraction (r + 1) / (ringCount + 1) of each strand,
    // e.g. 1/11 for the first of ten, with ±6% jitter per strand. This keeps every ring strictly
    // between hub and tips.
    val ringCount = Random.nextInt(10, 16)
    val rings = MutableList(ringCount) { r ->
        val frac = (r + 1).toFloat() / (ringCount + 1)
        val pts = strands.map { s ->
            val j = 1f + (Random.nextFloat() * 2 - 1) * 0.06f
            val t = frac * j
            Offset(s.p0.x + (s.p1.x - s.p0.x) * t,
                s.p0.y + (s.p1.y - s.p0.y) * t)
        }.toMutableList()
        RingLayer(pts)
    }

    // Walkable nodes are every ring point plus each strand tip, (ringCount + 1) × strandCount in
    // all. These node objects are separate from the Offsets in rings and are later scaled in
    // place.
    val webNodes = buildList {
        rings.forEach { ring -> ring.pts.forEach { pt -> add(WebNode(pt.x, pt.y)) } }
        strands.forEach { s  -> add(WebNode(s.p1.x, s.p1.y)) }   // wall-contact corners
    }

    return Triple(strands, rings, webNodes)
}


// ── Leg-tip anchors ───────────────────────────────────────────────────────────

private fun generateLegAnchors(
    strands: List<Strand>,
    rings:   List<RingLayer>,
): List<LegAnchor> {
    // Scatters footholds. Each strand gets ten evenly spaced points at t = 1/11 to 10/11, leaving
    // out hub and tip. Each ring chord gets one or two random points, including the chord that
    // closes the ring from its last point back to its first.
    val anchors = mutableListOf<LegAnchor>()
    for (s in strands) {
        val dx = s.p1.x - s.p0.x; val dy = s.p1.y - s.p0.y
        for (i in 1..10) {
            val t = i / 11f
            anchors += LegAnchor(s.p0.x + dx * t, s.p0.y + dy * t)
        }
    }
    for (ring in rings) {
        val pts = ring.pts
        for (i in pts.indices) {
            val curr = pts[i];  val next = pts[(i + 1) % pts.size]
            val cnt  = Random.nextInt(1, 3)
            for (k in 0 until cnt) {
                val t = Random.nextFloat()
                anchors += LegAnchor(
                    curr.x + (next.x - curr.x) * t,
                    curr.y + (next.y - curr.y) * t)
            }
        }
    }
    return anchors
}

/** Solve two-bone IK from [origin] to [target], choosing the knee side closest to [bias]. */
internal fun solveIK(origin: Offset, target: Offset, thighLength: Float, shinLength: Float, bias: Offset): Offset {
    // Finds the knee for a hip at origin and a foot at target by the law of cosines. alpha is the
    // thigh's angle off the hip-to-foot line, and the knee is one of two mirror positions.
    // Example: thigh 40, shin 40 and distance 40 give cosAlpha 0.5, so alpha is 60°.
    val dx = target.x - origin.x
    val dy = target.y - origin.y
    // The 0.001 floor keeps the direction division finite when foot and hip coincide.
    val distance = sqrt(dx * dx + dy * dy).coerceAtLeast(0.001f)

    // Out of reach, the knee lies one thigh length along the straight line, and the drawn shin
    // spans whatever distance remains to the foot.
    if (distance >= thighLength + shinLength) {
        // Fully extended
        val directionX = dx / distance
        val directionY = dy / distance
        return Offset(origin.x + directionX * thighLength, origin.y + directionY * thighLength)
    }

    // The clamp keeps acos defined when rounding, or a foot closer than |thigh − shin|, pushes the
    // ratio past ±1. At 1 the knee lies on the hip-to-foot line.
    val cosAlpha = ((thighLength * thighLength + distance * distance - shinLength * shinLength) / (2 * thighLength * distance)).coerceIn(-1f, 1f)
    val alpha = acos(cosAlpha)
    val baseAngle = atan2(dy, dx)

    val candidateA = Offset(origin.x + cos(baseAngle + alpha) * thighLength, origin.y + sin(baseAngle + alpha) * thighLength)
    val candidateB = Offset(origin.x + cos(baseAngle - alpha) * thighLength, origin.y + sin(baseAngle - alpha) * thighLength)

    // Pick the knee on the preferred side
    val ndx = normalize(bias.x, bias.y)
    val vecA = normalize(candidateA.x - origin.x, candidateA.y - origin.y)
    val vecB = normalize(candidateB.x - origin.x, candidateB.y - origin.y)

    // The candidate whose hip-to-knee direction best matches bias wins. A tie, including a zero
    // bias where both dots are 0, picks candidateA.
    return if (dot(vecA, ndx) >= dot(vecB, ndx)) candidateA else candidateB
}

/**
 * Returns the anchor near origin with the lowest weighted error, or null when none qualify;
 * anchors held by another leg or outside hip reach are skipped. The score adds distance from
 * origin, forward and lateral misses against the leg's landing profile (lateral weighted more), a
 * steep penalty outside a padded stance window, and a small pull toward restDist. An anchor
 * exactly at the landing spot, inside the window and at restDist from the hip, scores 0.
 */
internal fun chooseLandingAnchor(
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
        if (anchor.occupant != null && anchor.occupant !== leg) continue

        val hipDist = dist(hipX, hipY, anchor.x, anchor.y)
        if (hipDist !in MIN_REACH..MAX_REACH) continue

        val body = worldToBody(anchor.x, anchor.y, spiderX, spiderY, bodyAngleRad)
        val originError = dist(origin.x, origin.y, anchor.x, anchor.y)
        val forwardError = abs(body.x - leg.landingForward) * 0.9f
        val lateralError = abs(body.y - leg.landingLateral) * 1.1f
        // The penalty grows by 4 per pixel beyond the window, which is padded 8 px at the rear and
        // 16 px at the front. Example: stanceMinForward −8 and body.x −10 give (0 + 10) × 4 = 40.
        val stanceError = when {
            body.x < leg.stanceMinForward + 8f -> (leg.stanceMinForward + 8f - body.x) * 4f
            body.x > leg.stanceMaxForward + 16f -> (body.x - leg.stanceMaxForward - 16f) * 4f
            else -> 0f
        }
        val reachError = abs(hipDist - leg.restDist) * 0.2f
        val score = originError + forwardError + lateralError + stanceError + reachError

        // Strict less-than keeps the first of equal scores, in nearby's scan order.
        if (score < bestScore) {
            bestScore = score
            best = anchor
        }
    }
    return best
}

/**
 * Sideways-out direction of the swing arc, tilted forward more for front legs (0.35) than for rear
 * legs (0.05). It is stored on the leg at swing start, so turning during a swing does not bend
 * that arc.
 */
private fun computeSwingCurveDirection(bodyAngleRad: Float, leg: Leg): Offset {
    val forward = forwardVector(bodyAngleRad)
    val side = sideVector(forward, bodySideSign(leg))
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

/**
 * A planted foot sits on its anchor. A swinging foot moves along a smoothstep blend from start to
 * end and is lifted along swingOut by a sine arc. Example: phaseTime 0.5 gives s 0.5, the
 * midpoint, raised by the full swingHeight; at 0 and 1 the lift is 0.
 */
private fun renderedFootPosition(leg: Leg): Offset {
    if (leg.phase == LegMotionPhase.STANCE) return Offset(leg.anchorX, leg.anchorY)
    val t = leg.phaseTime
    val s = t * t * (3f - 2f * t)
    val baseX = leg.swingStartX + (leg.swingEndX - leg.swingStartX) * s
    val baseY = leg.swingStartY + (leg.swingEndY - leg.swingStartY) * s
    val arc = sin(t * PI.toFloat()) * leg.swingHeight
    return Offset(
        baseX + leg.swingOutX * arc,
        baseY + leg.swingOutY * arc,
    )
}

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
  // Heading is kept in degrees elsewhere and converted here. speedNorm example: 180 px/s divided
  // by 360 gives 0.5.
  val bodyAngleRad = spiderAngle * PI.toFloat() / 180f
  val speed = sqrt(bodyVelX * bodyVelX + bodyVelY * bodyVelY)
  val speedNorm = (speed / CHASE_SPEED).coerceIn(0f, 1f)

  // Profiles are refreshed for all legs before any stance check, because both the step trigger and
  // the landing target read them.
  legs.forEach { leg ->
    configureLegProfile(leg, speedNorm, turnRateRad)
  }

  legs.forEach { leg ->
    if (leg.phase == LegMotionPhase.SWING) {
      // Swing progress is clamped at 1, so a long frame ends the swing exactly on its end point.
      leg.phaseTime = (leg.phaseTime + eff / STEP_ANIM).coerceAtMost(1f)
      if (leg.phaseTime >= 1f) {
        // swing finished: plant the foot at the swing end
        leg.phase = LegMotionPhase.STANCE
        leg.phaseTime = 0f
        // The foot plants at the stored end point, and the reserved anchor becomes the planted
        // one, keeping the occupant set at swing start.
        leg.anchorX = leg.swingEndX
        leg.anchorY = leg.swingEndY
        leg.plantedAnchor = leg.swingTargetAnchor
        leg.swingTargetAnchor = null
        leg.stepCooldown = STEP_GAP
      }
    } else {
      // Only standing legs count down their cooldown, so the gap starts after planting.
      leg.stepCooldown = (leg.stepCooldown - eff).coerceAtLeast(0f)
    }
  }

  // The wave timer still runs down while new steps are disallowed, so stepping can resume on the
  // first frame it is allowed again.
  gaitState.waveTimer = (gaitState.waveTimer - eff).coerceAtLeast(0f)
  if (!allowNewSteps || gaitState.waveTimer > 0f) {
    return
  }

  val candidates = mutableListOf<LegStepCandidate>()
  // Collects every standing, rested leg whose foothold has drifted out of range, together with the
  // foothold it would step to.
  legs.filter { it.phase == LegMotionPhase.STANCE && it.stepCooldown <= 0f }.forEach { leg ->
    val restRad = leg.restAngleDeg * PI.toFloat() / 180f
    // The hip sits 24 px from the body centre at the leg's rest angle relative to the heading, the
    // same offset that drawSpider and initLegsAtSpider use.
    val hipDist = 24f
    val hipX = spiderX + cos(bodyAngleRad + restRad) * hipDist
    val hipY = spiderY + sin(bodyAngleRad + restRad) * hipDist
    val hipToAnchorX = leg.anchorX - hipX
    val hipToAnchorY = leg.anchorY - hipY
    val reach = sqrt(hipToAnchorX * hipToAnchorX + hipToAnchorY * hipToAnchorY)

    // anchor position in body space: x forward, y lateral
    val local = worldToBody(leg.anchorX, leg.anchorY, spiderX, spiderY, bodyAngleRad)
    // Overruns measure how far, in body-frame pixels, the planted foot lies behind or ahead of the
    // stance window; each is 0 inside the window.
    val rearOverrun = (leg.stanceMinForward - local.x).coerceAtLeast(0f)
    val frontOverrun = (local.x - leg.stanceMaxForward).coerceAtLeast(0f)
    val lateralError = abs(local.y - leg.landingLateral)
    val reachOff =
      if (reach > MAX_REACH) {
        reach - MAX_REACH
      } else if (reach < MIN_REACH) {
        MIN_REACH - reach
      } else {
        0f
      }

    // Any one trigger is enough: outside the window, too far sideways from landingLateral, or
    // outside hip reach.
    val shouldStep = rearOverrun > 0f || frontOverrun > 0f || lateralError > LATERAL_TOLERANCE || reachOff > 0f
    if (shouldStep) {
      val desired = bodyToWorld(spiderX, spiderY, bodyAngleRad, leg.landingForward, leg.landingLateral)
      // The search radius around the ideal landing point widens from 26 to 36 px with speed.
      // Without an anchor, the leg targets the bare ideal point instead.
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
      val targetX = candidateAnchor?.x ?: desired.x
      val targetY = candidateAnchor?.y ?: desired.y
      val stepLength = dist(leg.anchorX, leg.anchorY, targetX, targetY)
      // Short steps are ignored, so a leg whose best target is within 10 px stays planted even
      // though it triggered.
      if (stepLength >= MIN_STEP_DISTANCE) {
        // Urgency weights rear overrun the most. Example: rearOverrun 5 and lateralError 10 give
        // 12 + 4 = 16.
        val urgency = rearOverrun * 2.4f + frontOverrun * 1.5f + lateralError * 0.4f + reachOff * 1.8f
        candidates.add(
          LegStepCandidate(
            leg,
            candidateAnchor,
            targetX,
            targetY,
            urgency,
            stepLength,
            gaitGroup(leg),
            waveRank(leg),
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
  // Among legs of the expected group, the most urgent leg of the expected wave rank wins, else
  // that group's most urgent leg. If no leg of that group is ready, the most urgent leg overall
  // wins. At most one leg starts per call.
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
  // A second occupancy check before claiming. If another leg holds the target, nothing starts this
  // frame and gait state is left unchanged.
  if (targetAnchor != null && targetAnchor.occupant != null && targetAnchor.occupant !== leg) {
    return
  }

  // The old foothold is released only if this leg is its occupant, so another leg's claim is never
  // cleared.
  leg.plantedAnchor?.let {
    if (it.occupant === leg) {
      it.occupant = null
    }
  }
  // Claiming at swing start reserves the target, so other legs' searches skip it while this foot
  // is in the air.
  targetAnchor?.occupant = leg

  leg.plantedAnchor = null
  leg.swingTargetAnchor = targetAnchor
  leg.phase = LegMotionPhase.SWING
  leg.phaseTime = 0f
  leg.swingStartX = leg.anchorX
  leg.swingStartY = leg.anchorY
  leg.swingEndX = chosen.targetX
  leg.swingEndY = chosen.targetY
  // Example: stepLength 40 and speedNorm 0.5 give 8 + 5.6 + 2.5 = 16.1, inside the 8 to 22 clamp.
  leg.swingHeight = (8f + chosen.stepLength * 0.14f + speedNorm * 5f).coerceIn(SWING_HEIGHT_MIN, SWING_HEIGHT_MAX)
  val swingDir = computeSwingCurveDirection(bodyAngleRad, leg)
  leg.swingOutX = swingDir.x
  leg.swingOutY = swingDir.y
  leg.stepCooldown = 0f

  val startedGroup = chosen.group
  // The expected group flips after each start, and the wave index advances only after a group 1
  // start. At each index a group 0 step and then a group 1 step are preferred, with indices
  // cycling 0, 1, 2, 3.
  gaitState.nextGroup = 1 - startedGroup
  if (startedGroup == 1) {
    gaitState.nextWaveIndex = (gaitState.nextWaveIndex + 1) % 4
  }
  gaitState.waveTimer = GAIT_WAVE_GAP
}

// Web drawing: strokes the strands and then the curved rings.


private fun DrawScope.drawWeb(strands: List<Strand>, rings: List<RingLayer>) {
    // Every strand is stroked twice: all black outlines first, then all coloured lines, so colour
    // stays on top where strands meet at the hub. Rings then get their outline and colour one ring
    // at a time.
    val outlinePx = 2.5f
    val colorPx = 0.9f
    val outlineStroke = Stroke(width = outlinePx)
    val colorStroke = Stroke(width = colorPx)
    // Radial strands: black outline then web color.
    strands.forEach { s ->
        drawLine(Color.Black, s.p0, s.p1, outlinePx)
    }
    strands.forEach { s ->
        drawLine(webColor, s.p0, s.p1, colorPx)
    }
    // Spiral rings: each ring is drawn as a smooth closed curve through its points.
    rings.forEach { ring ->
        if (ring.pts.size < 2) return@forEach
        // The path starts at the first point, and each segment ends at the next point, wrapping
        // back to the first.
        val path = Path()
        path.moveTo(ring.pts[0].x, ring.pts[0].y)
        for (idx in ring.pts.indices) {
            val cur = ring.pts[idx]
            val next = ring.pts[(idx + 1) % ring.pts.size]
            // Bulge sideways from the chord midpoint so the chord looks like a curve, not a segment.
            val mx = (cur.x + next.x) / 2f
            val my = (cur.y + next.y) / 2f
            val dx = next.x - cur.x
            val dy = next.y - cur.y
            val len = sqrt(dx * dx + dy * dy).coerceAtLeast(0.001f)
            val bulge = 12f
            // The control point sits 12 px off the chord midpoint along the perpendicular (−dy,
            // dx) / len. So every segment bows to the same side relative to its direction of
            // travel.
            val cx = mx + (-dy / len) * bulge
            val cy = my + (dx / len) * bulge
            path.quadraticTo(cx, cy, next.x, next.y)
        }
        path.close()
        drawPath(path, Color.Black, style = outlineStroke)
        drawPath(path, webColor, style = colorStroke)
    }
}

/**
 * Draws legs in world coordinates, then the body inside a translate-and-rotate, so body parts are
 * laid out with +x as forward. Each leg runs from hip to IK knee to the rendered foot. Knees are
 * biased outward on the leg's side and forward or back by leg index.
 */
private fun DrawScope.drawSpider(
  cx: Float,
  cy: Float,
  angle: Float,
  legs: Array<Leg>,
  pedipalpPhase: Float,
) {
  val bodyAngleRad = angle * PI.toFloat() / 180f
  val darkBrown = SimulationColors.spiderBodyDark
  val midBrown = SimulationColors.spiderBodyLight

  // Draw legs first (behind body)
  for (leg in legs) {
    // Hip placement matches updateLegs: 24 px from the centre, at heading plus rest angle.
    val ha = leg.restAngleDeg * PI.toFloat() / 180f
    val hipX = cx + cos(bodyAngleRad + ha) * 24f
    val hipY = cy + sin(bodyAngleRad + ha) * 24f
    val hip = Offset(hipX, hipY)
    val foot = renderedFootPosition(leg)

    val fwd = forwardVector(bodyAngleRad)
    val side = sideVector(fwd, bodySideSign(leg))
    val kneePreference = normalize(
      side.x * 0.95f + fwd.x * kneeForwardBias(leg.legIdx),
      side.y * 0.95f + fwd.y * kneeForwardBias(leg.legIdx)
    )
    val knee = solveIK(hip, foot, leg.femurLen, leg.tibiaLen, kneePreference)

    drawLine(midBrown, hip, knee, strokeWidth = 6f * 0.90f,
      cap = StrokeCap.Round)
    drawLine(midBrown, knee, foot, strokeWidth = 5f * 0.90f,
      cap = StrokeCap.Round)
    // The knee disk is drawn after both segments so it covers their join.
    drawCircle(darkBrown, radius = 7.5f * 0.88f, center = knee)
  }

  // Draw body with rotation
  withTransform({
    translate(cx, cy)
    // rotate takes degrees, the same unit as the spider heading.
    rotate(angle, Offset.Zero)
  }) {
    // Abdomen
    val abdSize = Size(60f * 1.10f, 75f * 1.12f)
    // The abdomen is 66 × 84, centred 54 px behind the body origin, and the head sits 39 px ahead.
    // So the heading points from abdomen to head.
    drawOval(
      darkBrown,
      topLeft = Offset(-abdSize.width / 2f - 54f, -abdSize.height / 2f),
      size = abdSize,
    )
    drawOval(
      midBrown.copy(alpha = 0.6f),
      topLeft = Offset(-abdSize.width / 2f - 54f + 9f, -abdSize.height / 2f + 15f),
      size = Size(abdSize.width - 18f, abdSize.height - 30f)
    )

    // Cephalothorax
    val ctSize = Size(48f, 54f)
    drawOval(midBrown, topLeft = Offset(-ctSize.width / 2f, -ctSize.height / 2f), size = ctSize)

    // Head
    drawCircle(midBrown, radius = 17f, center = Offset(39f, 0f))

    // Pedipalps / fangs
    val fangAngle = sin(pedipalpPhase) * 4f
    // Fangs mirror across the heading through side ±1 and sway by sin(pedipalpPhase) × 4, moving
    // their tips a few pixels.
    for (side in listOf(-1f, 1f)) {
      val dx1 = fangAngle * 0.2f
      val dy1 = side * (9f + fangAngle * 0.15f)
      val fp1 = Offset(44f, side * 6f)
      val fp2 = Offset(49f + dx1, dy1)
      val fp3 = Offset(53f + fangAngle * 0.35f, side * (5f + fangAngle * 0.05f) + 10f * side)
      drawLine(darkBrown, fp1, fp2, strokeWidth = 5f * 0.72f, cap = StrokeCap.Round)
      drawLine(darkBrown, fp2, fp3, strokeWidth = 2.6f, cap = StrokeCap.Round)
    }
  }
}

// Drawing helpers for the fly and for the cocoon, silk and debris around a caught fly.

// ──────────────────────────────────────────────────────────────────────────────
// Fly + cocoon
// ──────────────────────────────────────────────────────────────────────────────

private fun DrawScope.drawFly(x: Float, y: Float, alpha: Float, wingPhase: Float) {
  // Skips drawing when the fly is nearly transparent; every other colour multiplies its own alpha
  // by the fade value. Wing opacity pulses between 0.3 and 0.7 times alpha as wingPhase advances.
  if (alpha <= 0.01f) return
  val wingOpacity = (0.3f + 0.4f * abs(sin(wingPhase))) * alpha
  val wingColor = SimulationColors.flyWingGray.copy(alpha = wingOpacity)
  drawOval(color = wingColor, topLeft = Offset(x - 24f, y - 27f), size = Size(42f, 24f))
  drawOval(color = wingColor, topLeft = Offset(x - 18f, y + 3f), size = Size(42f, 24f))
  val wingColorDim = SimulationColors.flyWingGray.copy(alpha = wingOpacity * 0.7f)
  drawOval(color = wingColorDim, topLeft = Offset(x - 18f, y - 21f), size = Size(30f, 18f))
  drawOval(color = wingColorDim, topLeft = Offset(x - 15f, y + 3f), size = Size(30f, 18f))

  val bodyColor = SimulationColors.flyThoraxGray.copy(alpha = alpha)
  drawOval(color = bodyColor, topLeft = Offset(x - 12f, y - 7.5f), size = Size(24f, 15f))
  val headColor = SimulationColors.flyAbdomenDark.copy(alpha = alpha)
  drawCircle(color = headColor, radius = 9f, center = Offset(x + 12f, y))

  val eyeColor = SimulationColors.flyEyeRed.copy(alpha = alpha * 0.8f)
  drawCircle(color = eyeColor, radius = 3.6f, center = Offset(x + 13.5f, y - 3f))
  drawCircle(color = eyeColor, radius = 3.6f, center = Offset(x + 15f, y + 3f))

  val legColor = SimulationColors.flyLegGray.copy(alpha = alpha * 0.7f)
  // Three pairs of legs splay diagonally down from the body at vertical offsets −4.5, 0 and 4.5.
  for (off in listOf(-4.5f, 0f, 4.5f)) {
    drawLine(color = legColor, start = Offset(x - 3f, y + off), end = Offset(x - 21f, y + off + 15f), strokeWidth = 2.4f)
    drawLine(color = legColor, start = Offset(x + 3f, y + off), end = Offset(x + 21f, y + off + 15f), strokeWidth = 2.4f)
  }
}

/**
 * Draws the wrap around the catch point: fading wing ghosts, a cocoon oval that grows with
 * cocoonProgress and shrinks while eating, silk arcs added in steps, and debris dots that fade
 * with age.
 */
private fun DrawScope.drawCocoon(
  catchX: Float,
  catchY: Float,
  cocoonProgress: Float,
  phaseTimer: Float,
  debrisList: List<Debris>,
  phase: SpiderPhase,
) {
  // Guarded here as well, so a call in any other phase draws nothing.
  if (phase != SpiderPhase.CATCHING && phase != SpiderPhase.EATING) return

  val isEating = phase == SpiderPhase.EATING
  val eatProgress = if (isEating) (phaseTimer / EAT_TIME).coerceIn(0f, 1f) else 0f
  // Eating shrinks the cocoon to 65% by the end. Example: phaseTimer 1.5 of 3 gives progress 0.5
  // and scale 0.825.
  val shrink = if (isEating) 1f - eatProgress * 0.35f else 1f

  // Wing ghosts are gone by cocoonProgress 0.5, which is 0.3 s into catching.
  val wingFade = (1f - cocoonProgress * 2f).coerceIn(0f, 1f)
  if (wingFade > 0f) {
    val wc = Color(0.7f, 0.85f, 1f, wingFade * 0.5f)
    drawOval(color = wc, topLeft = Offset(catchX - 24f, catchY - 27f), size = Size(42f, 24f))
    drawOval(color = wc, topLeft = Offset(catchX - 18f, catchY + 3f), size = Size(42f, 24f))
  }

  // The cocoon grows from 24 × 15 to 33 × 30 as the wrap completes.
  val bw = (24f + 9f * cocoonProgress) * shrink
  val bh = (15f + 15f * cocoonProgress) * shrink
  val cocoonColor = Color(0.88f, 0.82f, 0.72f, 0.92f)
  drawOval(color = cocoonColor, topLeft = Offset(catchX - bw / 2f, catchY - bh / 2f), size = Size(bw, bh))

  val silkColor = Color(0.92f, 0.88f, 0.82f, 0.8f)
  for (i in 0 until 6) {
    // Arc i appears once progress reaches i/6, so the first arc shows from the start and all six
    // by progress 5/6. Each half-ellipse starts 30° further round than the last.
    val threshold = i / 6f
    if (cocoonProgress < threshold) continue
    val startAngle = i * 30f - 90f
    drawArc(
      color = silkColor,
      startAngle = startAngle,
      sweepAngle = 180f,
      useCenter = false,
      topLeft = Offset(catchX - bw / 2f - 6f, catchY - bh / 2f - 6f),
      size = Size(bw + 12f, bh + 12f),
      style = Stroke(width = 1.2f),
    )
  }

  for (d in debrisList) {
    // Alpha falls linearly over 2.5 s, the same age at which the frame loop removes the particle.
    val da = (1f - d.age / 2.5f).coerceIn(0f, 1f)
    if (da > 0f) {
      val debrisColor = Color(0.6f, 0.4f, 0.2f, da * 0.9f)
      drawCircle(color = debrisColor, radius = 6f, center = Offset(d.x, d.y))
    }
  }
}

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
  // Without these holders, the coroutine started by LaunchedEffect(Unit) would keep the arguments
  // from its first composition.
  val currentOnCycleComplete = rememberUpdatedState(onCycleComplete)

  // --- Canvas size ---
  val w = remember { mutableFloatStateOf(500f) }
  // 500 × 500 is used until onSizeChanged reports the real size. A web built at that size is then
  // stretched by the resize branch.
  val h = remember { mutableFloatStateOf(500f) }

  // --- Web state ---
  val strands = remember { mutableStateOf<List<Strand>>(emptyList()) }
  val rings = remember { mutableStateOf<List<RingLayer>>(emptyList()) }
  val webNodes = remember { mutableStateOf<List<WebNode>>(emptyList()) }
  val legAnchors = remember { mutableStateOf<List<LegAnchor>>(emptyList()) }
  // Starts as an empty grid so updateLegs always receives a grid. It is replaced whenever anchors
  // are rebuilt or moved.
  val anchorGrid = remember { mutableStateOf(AnchorGrid(emptyList())) }

  // --- Spider state ---
  val phase = remember { mutableStateOf(SpiderPhase.IDLE) }
  // Spider centre and heading in degrees, where 0 points along +x.
  val spiderX = remember { mutableFloatStateOf(250f) }
  val spiderY = remember { mutableFloatStateOf(250f) }
  val spiderAngle = remember { mutableFloatStateOf(0f) }
  // Point the spider walks toward: a random web node while wandering, the pointer while chasing.
  val targetX = remember { mutableFloatStateOf(250f) }
  val targetY = remember { mutableFloatStateOf(250f) }
  // idleTimer counts down to the next wander target. catchTimer counts time spent in catch range.
  // phaseTimer counts up during catching and eating, and down during cooldown and cycle end.
  val idleTimer = remember { mutableFloatStateOf(0f) }
  val catchTimer = remember { mutableFloatStateOf(0f) }
  val phaseTimer = remember { mutableFloatStateOf(0f) }
  // cocoonProgress runs from 0 to 1 during the wrap. flyAlpha fades the fly in and out, and
  // speedRamp eases chase speed up while the pointer is present.
  val cocoonProgress = remember { mutableFloatStateOf(0f) }
  val flyAlpha = remember { mutableFloatStateOf(0f) }
  val speedRamp = remember { mutableFloatStateOf(0f) }
  // Where the fly was when caught. The cocoon and debris stay there while the pointer moves on.
  val catchX = remember { mutableFloatStateOf(0f) }
  val catchY = remember { mutableFloatStateOf(0f) }
  // A snapshot list, so adding and removing particles in the loop triggers redraws.
  val debrisList = remember { mutableStateListOf<Debris>() }
  val debrisTimer = remember { mutableFloatStateOf(0f) }
  // Free-running phases fed to sin for wing flutter and fang sway.
  val wingPhase = remember { mutableFloatStateOf(0f) }
  val pedipalpPhase = remember { mutableFloatStateOf(0f) }

  // --- Mouse state ---
  val mouseX = remember { mutableFloatStateOf(250f) }
  val mouseY = remember { mutableFloatStateOf(250f) }
  // Set by pointer movement and cleared on exit. It drives chasing, fly visibility and the speed
  // ramp.
  val mouseOnCanvas = remember { mutableStateOf(false) }

  // --- Resize tracking ---
  val lastW = remember { mutableFloatStateOf(0f) }
  // Size at which the current web geometry was built. Each frame compares it with w and h to
  // detect resizes and compute scale factors.
  val lastH = remember { mutableFloatStateOf(0f) }

  // --- Meta tracking ---
  val fliesEaten = remember { mutableIntStateOf(0) }
  // Flies eaten and simulated time elapsed in this cycle; three flies or 120 s end the cycle.
  val animTotalTime = remember { mutableFloatStateOf(0f) }

  // --- Leg state ---
  val gaitState = remember { GaitState() }
  val prevSpiderX = remember { mutableFloatStateOf(250f) }
  val prevSpiderY = remember { mutableFloatStateOf(250f) }
  // Previous-frame pose. updateLegs gets body velocity and turn rate from the difference divided
  // by eff.
  val prevSpiderAngle = remember { mutableFloatStateOf(0f) }

  // Eight legs, indices 0 to 3 from front to rear on each side, at rest angles ±40, ±70, ±110 and
  // ±140 degrees from the heading. Negative angles are one side and positive angles the mirrored
  // side.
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
    // The first frame only records a timestamp, so the first real tick measures a true interval.
    var lastNanos = withFrameNanos { it }

    while (true) {
      withFrameNanos { nanos ->
        val dtRaw = (nanos - lastNanos) / 1_000_000_000f
        lastNanos = nanos
        val scaledDt = dtRaw * currentPlaybackSpeed.value
        // Playback speed scales time before the 0.05 s cap, so both long stalls and high speeds
        // are limited. Example: speed 4 at 60 fps gives 0.067, clamped to 0.05.
        val eff = scaledDt.coerceAtMost(0.05f) // clamp max tick

        // --- Generate web on first frame ---
        if (webNodes.value.isEmpty()) {
          // An empty node list means there is no web yet, either at start or after a cycle end.
          // Building one resets spider, legs and counters, and this frame does not simulate.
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
          // Scale is taken from the size the geometry was built at. Example: 500 to 800 wide gives
          // scaleX 1.6; a zero last size falls back to 1.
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
        // The clamp keeps the total bounded. The 120 s check below fires once, because the phase
        // is then CYCLE_END until the rebuild resets everything.
        if (animTotalTime.floatValue > 130f) {
          animTotalTime.floatValue = 130f
        }

        // --- Force cycle end at cycle duration ---
        if (animTotalTime.floatValue >= 120f && phase.value != SpiderPhase.CYCLE_END) {
          // 0.6 s is the delay before the callback and rebuild, the same as after the third fly.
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

        // At a rate of 3 per second, a full fade in or out takes about a third of a second.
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
          // Idle and walking share this logic. The pointer arriving switches to chasing and skips
          // the rest of the frame, including the previous-pose save.
          SpiderPhase.IDLE, SpiderPhase.WALKING -> {
            // Check if mouse is on canvas -> start chasing
            if (mouseOnCanvas.value) {
              phase.value = SpiderPhase.CHASING
              return@withFrameNanos
            }

            // Idle wandering
            idleTimer.floatValue -= eff
            // When the wander timer runs out, the spider picks a random node, waits 3 to 10 s
            // before the next pick and is marked walking. Reaching a node does not set the phase
            // back to idle.
            if (idleTimer.floatValue <= 0f) {
              // Pick new random target
              val nextNode = webNodes.value.randomOrNull()
              if (nextNode != null) {
                targetX.floatValue = nextNode.x
                targetY.floatValue = nextNode.y
              }
              idleTimer.floatValue = 3f + Random.nextFloat() * 7f
              phase.value = SpiderPhase.WALKING
            }

            // Move toward target
            val dx = targetX.floatValue - spiderX.floatValue
            val dy = targetY.floatValue - spiderY.floatValue
            val dist = sqrt(dx * dx + dy * dy)
            // Within 2 px the spider stops. Otherwise it moves at 150 px/s and never past the
            // target, because the step is capped at the remaining distance.
            if (dist > 2f) {
              val walkSpeed = IDLE_SPEED * eff
              spiderX.floatValue += dx / dist * walkSpeed.coerceAtMost(dist)
              spiderY.floatValue += dy / dist * walkSpeed.coerceAtMost(dist)
              val targetAngle = atan2(dy.toDouble(), dx.toDouble()).toFloat() * 180f / PI.toFloat()
              var angleDiff = targetAngle - spiderAngle.floatValue
              // Maps the turn into [-180, 180) so the spider takes the short way round, however far
              // the heading has turned. Example: target 170, current -170 gives 340, then (880 %
              // 360) - 180 = -20.
              angleDiff = ((angleDiff % 360f) + 540f) % 360f - 180f
              // Turns by a fraction eff × 10 of the remaining angle each frame, capped at the full
              // angle. At 60 fps that is about one sixth per frame, an exponential ease toward the
              // target heading.
              spiderAngle.floatValue += angleDiff * (eff * 10f).coerceAtMost(1f)
            }

            // Velocity and turn rate come from this frame's movement measured against the saved
            // previous pose. wrapAngleRad keeps a crossing of ±180° from reading as a
            // near-full-turn spin.
            updateLegs(
              legs, spiderX.floatValue, spiderY.floatValue, spiderAngle.floatValue,
              anchorGrid.value, eff, gaitState,
              bodyVelX = if (eff > 0f) (spiderX.floatValue - prevSpiderX.floatValue) / eff else 0f,
              bodyVelY = if (eff > 0f) (spiderY.floatValue - prevSpiderY.floatValue) / eff else 0f,
              turnRateRad = if (eff > 0f) wrapAngleRad((spiderAngle.floatValue - prevSpiderAngle.floatValue) * PI.toFloat() / 180f) / eff else 0f,
            )
          }

          SpiderPhase.CHASING -> {
            // Mouse left -> back to idle
            if (!mouseOnCanvas.value) {
              // When the pointer is gone, the spider returns to idle with the catch count cleared.
              // idleTimer keeps its old value, so a new wander target may come at once.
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

            // Chase speed ramps from 150 to 360 px/s over half a second of pointer presence.
            val walkSpeed = 150f + 210f * speedRamp.floatValue
            if (dist > 2f) {
              val step = walkSpeed * eff
              spiderX.floatValue += dx / dist * step.coerceAtMost(dist)
              spiderY.floatValue += dy / dist * step.coerceAtMost(dist)
              val targetAngle = atan2(dy.toDouble(), dx.toDouble()).toFloat() * 180f / PI.toFloat()
              var angleDiff = targetAngle - spiderAngle.floatValue
              angleDiff = ((angleDiff % 360f) + 540f) % 360f - 180f
              spiderAngle.floatValue += angleDiff * (eff * 10f).coerceAtMost(1f)
            }

            // Close to the fly -> start catch after a short delay
            if (dist <= CATCH_RADIUS) {
              // Time in range accumulates across frames. At 60 fps, about 60 consecutive frames
              // within 60 px are needed.
              catchTimer.floatValue += eff
              if (catchTimer.floatValue >= CATCH_HOLD) {
                phase.value = SpiderPhase.CATCHING
                // The catch point is frozen from the pointer, not the spider, so the cocoon is
                // drawn where the fly was.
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
              bodyVelX = if (eff > 0f) (spiderX.floatValue - prevSpiderX.floatValue) / eff else 0f,
              bodyVelY = if (eff > 0f) (spiderY.floatValue - prevSpiderY.floatValue) / eff else 0f,
              turnRateRad = if (eff > 0f) wrapAngleRad((spiderAngle.floatValue - prevSpiderAngle.floatValue) * PI.toFloat() / 180f) / eff else 0f,
            )
          }

          SpiderPhase.CATCHING -> {
            phaseTimer.floatValue += eff
            // Wrap progress example: 0.3 s into catching gives 0.5.
            cocoonProgress.floatValue = (phaseTimer.floatValue / COCOON_TIME).coerceIn(0f, 1f)
            // Spider stays still while wrapping
            updateLegs(
              legs, spiderX.floatValue, spiderY.floatValue, spiderAngle.floatValue,
              anchorGrid.value, eff, gaitState,
              0f, 0f, 0f, false,
            )
            // At the end of the wrap, eating starts with a fresh timer and no debris. The zero
            // debris timer makes the first burst spawn on the next frame.
            if (phaseTimer.floatValue >= COCOON_TIME) {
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
              // Each burst adds 2 or 3 particles within ±6 px of the catch point, with speeds up
              // to ±20 px/s on each axis, then waits 0.4 s.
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
            // Removing through the iterator deletes expired particles while the rest are updated.
            // vy gains 30 px/s² each second, so particles drift downward on screen.
            while (debrisIter.hasNext()) {
              val d = debrisIter.next()
              d.age += eff
              d.x += d.vx * eff
              d.y += d.vy * eff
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
            // After 3 s the fly is counted. The third fly ends the cycle after 0.6 s; otherwise a
            // 10 s cooldown follows, during which the fly stays hidden.
            if (phaseTimer.floatValue >= EAT_TIME) {
              // Count flies eaten
              fliesEaten.intValue += 1
              if (fliesEaten.intValue >= 3) {
                // All flies eaten -> cycle end
                phase.value = SpiderPhase.CYCLE_END
                phaseTimer.floatValue = 0.6f
              } else {
                phase.value = SpiderPhase.COOLDOWN
                phaseTimer.floatValue = COOLDOWN_TIME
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
              // Idle resumes with a fresh 3 to 10 s wait before the next wander target.
              idleTimer.floatValue = 3f + Random.nextFloat() * 7f
            }
          }

          SpiderPhase.CYCLE_END -> {
            phaseTimer.floatValue -= eff
            // The callback runs once, because the rebuild on the next frame resets the phase to
            // IDLE.
            if (phaseTimer.floatValue <= 0f) {
              // Signal cycle complete
              currentOnCycleComplete.value()
              lastW.floatValue = 0f
              lastH.floatValue = 0f
              // An empty web makes the next frame build a new one, which starts the next cycle.
              webNodes.value = emptyList()
            }
          }
        }

        // Save previous state for velocity calculation
        prevSpiderX.floatValue = spiderX.floatValue
        // Frames that return early skip this save.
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
        // Writes the size into state. The frame loop notices a change of more than 1 px and
        // rescales the web.
        h.floatValue = newSize.height.toFloat()
      }
      .onPointerEvent(PointerEventType.Move) { event ->
        val pos = event.changes.firstOrNull()?.position
        // Any move that carries a position marks the pointer as present; only Exit clears it.
        if (pos != null) {
          mouseX.floatValue = pos.x
          mouseY.floatValue = pos.y
          mouseOnCanvas.value = true
        }
      }
      .onPointerEvent(PointerEventType.Exit) {
        mouseOnCanvas.value = false
      }
  ) {
    // Drawing reads state through the holders, so the Canvas redraws when the frame loop changes
    // them.
    drawCanvas(
      debrisList, legs, strands, rings, phase, catchX, catchY, cocoonProgress, phaseTimer,
      mouseX, mouseY, flyAlpha, wingPhase, webNodes, spiderX, spiderY, spiderAngle, pedipalpPhase,
    )
  }
}

@Preview
@Composable
private fun SpiderAndFlyAnimationPreview() {
  SpiderAndFlyAnimation()
}

// Read and write helpers for the animation's state values.
private fun readCurrentPlaybackSpeed(currentPlaybackSpeed: State<Float>): Float = currentPlaybackSpeed.value
private fun readCurrentOnCycleComplete(currentOnCycleComplete: State<(() -> Unit)?>): (() -> Unit)? = currentOnCycleComplete.value
private fun readW(w: MutableFloatState): Float = w.floatValue
private fun writeW(w: MutableFloatState, value: Float) {
  w.floatValue = value
}

private fun readH(h: MutableFloatState): Float = h.floatValue
private fun writeH(h: MutableFloatState, value: Float) {
  h.floatValue = value
}

private fun readStrands(strands: MutableState<List<Strand>>): List<Strand> = strands.value
private fun writeStrands(strands: MutableState<List<Strand>>, list: List<Strand>) {
  strands.value = list
}

private fun readRings(rings: MutableState<List<RingLayer>>): List<RingLayer> = rings.value
private fun writeRings(rings: MutableState<List<RingLayer>>, list: List<RingLayer>) {
  rings.value = list
}

private fun readWebNodes(webNodes: MutableState<List<WebNode>>): List<WebNode> = webNodes.value
private fun writeWebNodes(webNodes: MutableState<List<WebNode>>, list: List<WebNode>) {
  webNodes.value = list
}

private fun readLegAnchors(legAnchors: MutableState<List<LegAnchor>>): List<LegAnchor> = legAnchors.value
private fun writeLegAnchors(legAnchors: MutableState<List<LegAnchor>>, list: List<LegAnchor>) {
  legAnchors.value = list
}

private fun readAnchorGrid(anchorGrid: MutableState<AnchorGrid>): AnchorGrid = anchorGrid.value
private fun writeAnchorGrid(anchorGrid: MutableState<AnchorGrid>, grid: AnchorGrid) {
  anchorGrid.value = grid
}

private fun readPhase(phase: MutableState<SpiderPhase>): SpiderPhase = phase.value
private fun writePhase(phase: MutableState<SpiderPhase>, value: SpiderPhase) {
  phase.value = value
}

private fun readSpiderX(spiderX: MutableFloatState): Float = spiderX.floatValue
private fun writeSpiderX(spiderX: MutableFloatState, value: Float) {
  spiderX.floatValue = value
}

private fun readSpiderY(spiderY: MutableFloatState): Float = spiderY.floatValue
private fun writeSpiderY(spiderY: MutableFloatState, value: Float) {
  spiderY.floatValue = value
}

private fun readSpiderAngle(spiderAngle: MutableFloatState): Float = spiderAngle.floatValue
private fun writeSpiderAngle(spiderAngle: MutableFloatState, value: Float) {
  spiderAngle.floatValue = value
}

private fun readTargetX(targetX: MutableFloatState): Float = targetX.floatValue
private fun writeTargetX(targetX: MutableFloatState, value: Float) {
  targetX.floatValue = value
}

private fun readTargetY(targetY: MutableFloatState): Float = targetY.floatValue
private fun writeTargetY(targetY: MutableFloatState, value: Float) {
  targetY.floatValue = value
}

private fun readIdleTimer(idleTimer: MutableFloatState): Float = idleTimer.floatValue
private fun writeIdleTimer(idleTimer: MutableFloatState, value: Float) {
  idleTimer.floatValue = value
}

private fun readCatchTimer(catchTimer: MutableFloatState): Float = catchTimer.floatValue
private fun writeCatchTimer(catchTimer: MutableFloatState, value: Float) {
  catchTimer.floatValue = value
}

private fun readPhaseTimer(phaseTimer: MutableFloatState): Float = phaseTimer.floatValue
private fun writePhaseTimer(phaseTimer: MutableFloatState, value: Float) {
  phaseTimer.floatValue = value
}

private fun readCocoonProgress(cocoonProgress: MutableFloatState): Float = cocoonProgress.floatValue
private fun writeCocoonProgress(cocoonProgress: MutableFloatState, value: Float) {
  cocoonProgress.floatValue = value
}

private fun readFlyAlpha(flyAlpha: MutableFloatState): Float = flyAlpha.floatValue
private fun writeFlyAlpha(flyAlpha: MutableFloatState, value: Float) {
  flyAlpha.floatValue = value
}

private fun readSpeedRamp(speedRamp: MutableFloatState): Float = speedRamp.floatValue
private fun writeSpeedRamp(speedRamp: MutableFloatState, value: Float) {
  speedRamp.floatValue = value
}

private fun readCatchX(catchX: MutableFloatState): Float = catchX.floatValue
private fun writeCatchX(catchX: MutableFloatState, value: Float) {
  catchX.floatValue = value
}

private fun readCatchY(catchY: MutableFloatState): Float = catchY.floatValue
private fun writeCatchY(catchY: MutableFloatState, value: Float) {
  catchY.floatValue = value
}

private fun readDebrisTimer(debrisTimer: MutableFloatState): Float = debrisTimer.floatValue
private fun writeDebrisTimer(debrisTimer: MutableFloatState, value: Float) {
  debrisTimer.floatValue = value
}

private fun readWingPhase(wingPhase: MutableFloatState): Float = wingPhase.floatValue
private fun writeWingPhase(wingPhase: MutableFloatState, value: Float) {
  wingPhase.floatValue = value
}

private fun readPedipalpPhase(pedipalpPhase: MutableFloatState): Float = pedipalpPhase.floatValue
private fun writePedipalpPhase(pedipalpPhase: MutableFloatState, value: Float) {
  pedipalpPhase.floatValue = value
}

private fun readMouseX(mouseX: MutableFloatState): Float = mouseX.floatValue
private fun writeMouseX(mouseX: MutableFloatState, value: Float) {
  mouseX.floatValue = value
}

private fun readMouseY(mouseY: MutableFloatState): Float = mouseY.floatValue
private fun writeMouseY(mouseY: MutableFloatState, value: Float) {
  mouseY.floatValue = value
}

private fun readMouseOnCanvas(mouseOnCanvas: MutableState<Boolean>): Boolean = mouseOnCanvas.value
private fun writeMouseOnCanvas(mouseOnCanvas: MutableState<Boolean>, value: Boolean) {
  mouseOnCanvas.value = value
}

private fun readLastW(lastW: MutableFloatState): Float = lastW.floatValue

/* ──────────────────────────── Leg init ──────────────────────────── */

/** Builds a new web for the current size, puts the spider on it and resets the cycle. */
private fun regenerateWeb(
  debrisList: SnapshotStateList<Debris>,
  w: MutableFloatState,
  h: MutableFloatState,
  strands: MutableState<List<Strand>>,
  rings: MutableState<List<RingLayer>>,
  webNodes: MutableState<List<WebNode>>,
  legAnchors: MutableState<List<LegAnchor>>,
  anchorGrid: MutableState<AnchorGrid>,
  lastW: MutableFloatState,
  lastH: MutableFloatState,
  spiderX: MutableFloatState,
  spiderY: MutableFloatState,
  spiderAngle: MutableFloatState,
  prevSpiderX: MutableFloatState,
  prevSpiderY: MutableFloatState,
  prevSpiderAngle: MutableFloatState,
  legs: Array<Leg>,
  gaitState: GaitState,
  phase: MutableState<SpiderPhase>,
  catchTimer: MutableFloatState,
  phaseTimer: MutableFloatState,
  cocoonProgress: MutableFloatState,
  flyAlpha: MutableFloatState,
  speedRamp: MutableFloatState,
  idleTimer: MutableFloatState,
  targetX: MutableFloatState,
  targetY: MutableFloatState,
  fliesEaten: MutableIntState,
  animTotalTime: MutableFloatState,
) {
  // Releases every anchor, then plants each leg on the anchor nearest its resting landing spot
  // around (sx, sy), falling back to the ideal landing point when no anchor is in reach.
  fun initLegsAtSpider(sx: Float, sy: Float, angle: Float) {
    val bodyAngleRad = angle * PI.toFloat() / 180f
    // Clears occupants first, so anchors claimed by an earlier placement cannot block these legs.
    legAnchors.value.forEach { it.occupant = null }
    legs.forEach { leg ->
      configureLegProfile(leg, 0f, 0f)
      val desired = bodyToWorld(sx, sy, bodyAngleRad, leg.landingForward, leg.landingLateral)
      val restRad = leg.restAngleDeg * PI.toFloat() / 180f
      val hipX = sx + cos(bodyAngleRad + restRad) * 24f
      val hipY = sy + sin(bodyAngleRad + restRad) * 24f
      // A radius of 99 is much wider than the step search, so at start a leg gets a foothold
      // whenever an unclaimed one lies within hip reach. Legs are placed in array order, so
      // earlier legs win contested anchors.
      val claimed = chooseLandingAnchor(anchorGrid.value, leg, hipX, hipY, sx, sy, bodyAngleRad, desired, 99f)
      leg.plantedAnchor = claimed
      claimed?.occupant = leg
      leg.anchorX = claimed?.x ?: desired.x
      leg.anchorY = claimed?.y ?: desired.y
      // Each leg starts planted with no cooldown and a zero-length swing record.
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
    // The gait restarts at group 0 and wave 0, with no wait.
    gaitState.nextGroup = 0
    gaitState.nextWaveIndex = 0
    gaitState.waveTimer = 0f
  }

  // Order matters here: the anchor grid must be rebuilt before initLegsAtSpider, which searches
  // it.
  val (newStrands, newRings, newNodes) = generateWeb(w.floatValue, h.floatValue)
  strands.value = newStrands
  rings.value = newRings
  webNodes.value = newNodes

  val newAnchors = generateLegAnchors(newStrands, newRings)
  legAnchors.value = newAnchors
  anchorGrid.value = AnchorGrid(newAnchors)

  // Recording the build size makes the resize check see no change until the canvas size actually
  // differs.
  lastW.floatValue = w.floatValue
  lastH.floatValue = h.floatValue

  // The spider starts on a random web node, or at the canvas centre when there are none.
  val startNode = webNodes.value.randomOrNull()
  if (startNode != null) {
    spiderX.floatValue = startNode.x
    spiderY.floatValue = startNode.y
  } else {
    spiderX.floatValue = w.floatValue / 2f
    spiderY.floatValue = h.floatValue / 2f
  }
  spiderAngle.floatValue = 0f

  // The previous pose equals the new pose, so the first frame reads zero velocity rather than a
  // jump from the old position.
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
  debrisList.clear()
  flyAlpha.floatValue = 0f
  speedRamp.floatValue = 0f
  idleTimer.floatValue = 3f + Random.nextFloat() * 7f

  // The target is the start point, so the spider stays put until the first wander timer runs out.
  targetX.floatValue = spiderX.floatValue
  targetY.floatValue = spiderY.floatValue

  fliesEaten.intValue = 0
  animTotalTime.floatValue = 0f
}

// Re-scale the simulation to a new canvas size without resetting it.
private fun stretchWeb(
  legs: Array<Leg>,
  strands: MutableState<List<Strand>>,
  rings: MutableState<List<RingLayer>>,
  webNodes: MutableState<List<WebNode>>,
  legAnchors: MutableState<List<LegAnchor>>,
  anchorGrid: MutableState<AnchorGrid>,
  spiderX: MutableFloatState,
  spiderY: MutableFloatState,
  targetX: MutableFloatState,
  targetY: MutableFloatState,
  catchX: MutableFloatState,
  catchY: MutableFloatState,
  prevSpiderX: MutableFloatState,
  prevSpiderY: MutableFloatState,
  spiderAngle: MutableFloatState,
  prevSpiderAngle: MutableFloatState,
  w: MutableFloatState,
  lastW: MutableFloatState,
  h: MutableFloatState,
  lastH: MutableFloatState,
  sx: Float, sy: Float,
) {
  // Strands and rings hold Offsets and are rebuilt as new lists. Nodes and anchors are mutable
  // objects and are scaled in place, which keeps the anchor identities that legs point to through
  // plantedAnchor and occupant.
  strands.value = strands.value.map { i ->
    Strand(
      Offset(i.p0.x * sx, i.p0.y * sy), Offset(i.p1.x * sx, i.p1.y * sy)
    )
  }
  rings.value = rings.value.map { r ->
    RingLayer(r.pts.map { Offset(it.x * sx, it.y * sy) }.toMutableList())
  }
  webNodes.value.forEach {
    it.x *= sx
    it.y *= sy
  }
  legAnchors.value.forEach {
    it.x *= sx
    it.y *= sy
  }
  anchorGrid.value = AnchorGrid(legAnchors.value)  // rebuild with scaled anchors
  // Positions scale per axis, while headings and swing-out directions are left as they are.
  spiderX.floatValue *= sx
  spiderY.floatValue *= sy
  targetX.floatValue *= sx
  targetY.floatValue *= sy
  catchX.floatValue *= sx
  catchY.floatValue *= sy
  // Feet, swing starts and swing ends scale with the web, so planted feet stay on their scaled
  // anchors.
  for (i in legs.indices) {
    legs[i].anchorX *= sx; legs[i].anchorY *= sy
    legs[i].swingStartX *= sx; legs[i].swingStartY *= sy
    legs[i].swingEndX *= sx; legs[i].swingEndY *= sy
  }
  // Resetting the previous pose keeps the rescale jump out of the velocity and turn-rate
  // estimates.
  prevSpiderX.floatValue = spiderX.floatValue
  prevSpiderY.floatValue = spiderY.floatValue
  prevSpiderAngle.floatValue = spiderAngle.floatValue
  lastW.floatValue = w.floatValue
  lastH.floatValue = h.floatValue
}

/**
 * Same size write as the Canvas onSizeChanged modifier.
 */
private fun onCanvasSizeChanged(w: MutableFloatState, h: MutableFloatState, size: IntSize) {
  w.floatValue = size.width.toFloat()
  h.floatValue = size.height.toFloat()
}

// Track mouse position on every pointer event
private fun AwaitPointerEventScope.onPointerMove(mouseX: MutableFloatState, mouseY: MutableFloatState, mouseOnCanvas: MutableState<Boolean>, e: PointerEvent) {
  // Records the first change's position and marks the pointer present. An event with no changes
  // leaves state as it is.
  e.changes.firstOrNull()?.let { change ->
    mouseX.floatValue = change.position.x
    mouseY.floatValue = change.position.y
    mouseOnCanvas.value = true
  }
}

private fun AwaitPointerEventScope.onPointerExit(mouseOnCanvas: MutableState<Boolean>, e: PointerEvent) {
  mouseOnCanvas.value = false
}

private fun DrawScope.drawCanvas(
  debrisList: SnapshotStateList<Debris>,
  legs: Array<Leg>,
  strands: MutableState<List<Strand>>,
  rings: MutableState<List<RingLayer>>,
  phase: MutableState<SpiderPhase>,
  catchX: MutableFloatState,
  catchY: MutableFloatState,
  cocoonProgress: MutableFloatState,
  phaseTimer: MutableFloatState,
  mouseX: MutableFloatState,
  mouseY: MutableFloatState,
  flyAlpha: MutableFloatState,
  wingPhase: MutableFloatState,
  webNodes: MutableState<List<WebNode>>,
  spiderX: MutableFloatState,
  spiderY: MutableFloatState,
  spiderAngle: MutableFloatState,
  pedipalpPhase: MutableFloatState,
) {
  // Layering goes web first, then the fly (or the cocoon while catching or eating), then the
  // spider on top. The spider appears only once a web exists.
  if (strands.value.isNotEmpty()) drawWeb(strands.value, rings.value)
  if (phase.value == SpiderPhase.CATCHING || phase.value == SpiderPhase.EATING)
    drawCocoon(catchX.floatValue, catchY.floatValue, cocoonProgress.floatValue, phaseTimer.floatValue, debrisList, phase.value)
  else drawFly(mouseX.floatValue, mouseY.floatValue, flyAlpha.floatValue, wingPhase.floatValue)
  if (webNodes.value.isNotEmpty())
    drawSpider(spiderX.floatValue, spiderY.floatValue, spiderAngle.floatValue, legs, pedipalpPhase.floatValue)
}
