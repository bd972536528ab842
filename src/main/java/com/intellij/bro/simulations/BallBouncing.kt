/*
 * Runs and draws a ring escape animation: a ball under gravity bounces inside concentric rotating
 * rings, each with a gap, and escapes them one by one until none remain or a 90-second timer runs
 * out. A single frame loop started in a LaunchedEffect advances the physics, the ring rotation and
 * the game phase, all held in Compose state. The Canvas redraws from that state, with the ball and
 * rings kept relative to the canvas centre. Ring geometry comes from the size helpers at the
 * bottom, scaled to the smaller canvas side, so the loop and the drawing agree on radii. After a
 * WIN or LOSE pause the loop reports the cycle and calls initialize to start over.
 */
package com.intellij.bro.simulations

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.tooling.preview.Preview
import com.intellij.bro.utils.SimulationColors
import com.intellij.bro.utils.drawTimerBar
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.random.Random

/**
 * Divided by a ring radius in pixels, this gives a ring's turning speed in degrees per second; for
 * example, 11,000 / 30 is about 367°/s.
 */
private const val RING_BASE_SPEED = 11_000f
/**
 * Ball speed is in pixels per second. GRAVITY is in pixels per second squared and points down on
 * screen, because canvas y grows downward.
 */
private const val BALL_BASE_SPEED = 280f
private const val GRAVITY = 500f
/**
 * A dying ring loses 0.7 alpha per second, so it fades out in about 1.43 s; in the FALL style it
 * also drops 400 px per second.
 */
private const val DYING_RING_FADE_SPEED = 0.7f
private const val DYING_RING_FALL_SPEED = 400f

/**
 * playbackSpeed scales simulated time per frame. onCycleComplete fires each time an outcome pause
 * ends, just before the restart.
 */
@Composable
fun BallBouncing(
    modifier: Modifier = Modifier,
    playbackSpeed: Float = 1f,
    onCycleComplete: () -> Unit = {},
    onExtraStats: (Array<String>) -> Unit = {},
) {
    // The frame loop is launched once with a Unit key, so it reads these wrappers to see the
    // latest speed and callback without restarting.
    val currentPlaybackSpeed by rememberUpdatedState(playbackSpeed)
    val currentOnCycleComplete by rememberUpdatedState(onCycleComplete)

    var gradientColors by remember { mutableStateOf(SimulationColors.gradientPresets[0]) }
    // These choices are rolled once per composition and kept across cycles; initialize only
    // re-rolls the spin direction, the ball start and the gradient. nextInt(16, 22) yields 16 to
    // 21 rings, gaps are 42 to 63 degrees, and the exponent lies in [0.2, 1.5).
    val showTrail = remember { Random.nextBoolean() }
    val invertedAcceleration = remember { Random.nextBoolean() }
    val dyingAnimation = remember { if (Random.nextBoolean()) DyingRingAnimation.FALL else DyingRingAnimation.SHATTER }
    val numRings = remember { Random.nextInt(16, 22) }
    val gapSize = remember { Random.nextInt(42, 64).toFloat() }
    val ringSpeedExponent = remember { Random.nextFloat() * 1.3f + 0.2f }
    val totalTime = 90f

    // Canvas size in pixels is 500 until onSizeChanged reports the real size. Ring speeds and the
    // ball start use whatever these hold when initialize runs.
    var width by remember { mutableFloatStateOf(500f) }
    var height by remember { mutableFloatStateOf(500f) }
    var ballPos by remember { mutableStateOf(Offset.Zero) }
    var ballVel by remember { mutableStateOf(Offset.Zero) }
    val trail = remember { mutableStateListOf<Offset>() }
    val rings = remember { mutableStateListOf<Ring>() }
    val dyingRings = remember { mutableStateListOf<DyingRing>() }
    var phase by remember { mutableStateOf(RingGamePhase.PLAYING) }
    var timeLeft by remember { mutableFloatStateOf(totalTime) }
    var outcomeTimer by remember { mutableFloatStateOf(0f) }
    var elapsed by remember { mutableFloatStateOf(0f) }

    // Resets every piece of cycle state, so it serves both the first start and each restart after
    // an outcome.
    fun initialize() {
        val direction = if (Random.nextBoolean()) 1f else -1f
        rings.clear()
        dyingRings.clear()
        trail.clear()

        val r0 = ringRadius(width, height, 0)
        // Speeds are normalised against the innermost ring normally, or against the outermost ring
        // when inverted.
        val rRef = if (invertedAcceleration) ringRadius(width, height, numRings - 1) else r0
        for (i in 0 until numRings) {
            val r = ringRadius(width, height, i)
            // A zero-sized canvas gives zero radii. Those rings are skipped to avoid dividing by
            // zero, and with an empty list the cycle simply runs out its timer.
            if (r < 0.1f || rRef < 0.1f) {
                continue
            }
            // Inverted mode makes the outer rings fastest; normal mode makes the inner rings
            // fastest. On a 500 px canvas ring 0 has radius 30, so with exponent 1 ring 0 turns at
            // about 367°/s and ring 10 (radius 130) at about 85°/s.
            val speed = if (invertedAcceleration) {
                direction * (RING_BASE_SPEED * 4f / rRef) * (r / rRef).pow(ringSpeedExponent)
            } else {
                direction * (RING_BASE_SPEED / rRef) * (r0 / r).pow(ringSpeedExponent)
            }
            // Each ring starts with its gap at -90°, straight up on screen, so all the gaps line
            // up at first.
            rings.add(Ring(i, -90f, speed))
        }

        // The ball starts inside a square whose half-width is half of ring 0's inner radius. On a
        // 500 px canvas that is 10 px, well clear of the ring.
        val innerR0 = r0 - ringThickness(width, height)
        val angle = Random.nextFloat() * 2f * PI.toFloat()
        ballVel = Offset(cos(angle) * BALL_BASE_SPEED, sin(angle) * BALL_BASE_SPEED)
        val scatter = innerR0 * 0.5f
        ballPos = Offset(
            Random.nextFloat() * scatter * 2 - scatter,
            Random.nextFloat() * scatter * 2 - scatter
        )
        phase = RingGamePhase.PLAYING
        timeLeft = totalTime
        outcomeTimer = 0f
        elapsed = 0f
        gradientColors = SimulationColors.gradientPresets.random()
    }

    LaunchedEffect(Unit) {
        initialize()

        // Reports the rolled settings once, after the first initialize.
        onExtraStats(
            arrayOf("Rings  $numRings", "Gap  ${gapSize.toInt()}°", "Exp  ${"%+.2f".format(ringSpeedExponent)}")
        )

        // Waiting for one frame first makes the first dt measure a real frame interval rather than
        // the time since launch.
        var lastNanos = withFrameNanos { it }
        while (true) {
            withFrameNanos { nanos ->
                val dt = (nanos - lastNanos) / 1_000_000_000f
                lastNanos = nanos
                // Time is scaled by playback speed and capped at 50 ms, so a stalled frame cannot
                // carry the ball through a ring in one step. A playback speed of 0 freezes
                // everything.
                val eff = (dt * currentPlaybackSpeed).coerceAtMost(0.05f)

                elapsed += eff

                // Update dying rings animation
                dyingRings.removeAll { dr ->
                    dr.alpha -= eff * DYING_RING_FADE_SPEED
                    dr.alpha = dr.alpha.coerceAtLeast(0f)
                    dr.fallY += eff * DYING_RING_FALL_SPEED
                    // The predicate both advances each dying ring and reports whether it has fully
                    // faded, so the removal happens in the same pass.
                    dr.alpha <= 0f
                }

                // Ball physics (always active)
                ballVel = ballVel.copy(y = ballVel.y + GRAVITY * eff)
                // Velocity gets gravity first, and the new velocity then moves the ball. Physics
                // keeps running during the WIN and LOSE pauses, when no ring collisions are
                // checked.
                ballPos += ballVel * eff
                // While paused eff is 0 and the ball stands still, so no identical point is added.
                if (eff > 0f) trail.add(ballPos)

                // The trail is capped by path length rather than point count: 60 ball radii, which
                // is 300 px on a 500 px canvas. Points are recorded even when the trail is hidden.
                val maxTrailLen = 60f * ballRadius(width, height)
                var trailLen = 0f
                for (i in 1 until trail.size) {
                    trailLen += (trail[i] - trail[i - 1]).getDistance()
                }
                // The oldest points are dropped, and their segment is subtracted from the running
                // length, while at least two points remain.
                while (trailLen > maxTrailLen && trail.size > 2) {
                    trailLen -= (trail[1] - trail[0]).getDistance()
                    trail.removeFirst()
                }

                // WIN and LOSE hold for outcomeTimer seconds (3.5), then report the finished cycle
                // and restart.
                when (phase) {
                    RingGamePhase.WIN, RingGamePhase.LOSE -> {
                        outcomeTimer -= eff
                        if (outcomeTimer <= 0f) {
                            currentOnCycleComplete()
                            initialize()
                        }
                    }
                    RingGamePhase.PLAYING -> {
                        timeLeft -= eff
                        // Once time runs out the rings stop turning, because rotation is only
                        // applied while PLAYING.
                        if (timeLeft <= 0f) {
                            timeLeft = 0f
                            phase = RingGamePhase.LOSE
                            outcomeTimer = 3.5f
                            // Returning ends only this frame's update.
                            return@withFrameNanos
                        }

                        // Rotate all remaining rings (each with its own speed)
                        for (r in rings) {
                            r.gapAngle += r.angularSpeed * eff
                            // Keeps each gap angle in [0, 360), the same range as the ball angle
                            // below; for example, -90 becomes 270.
                            r.gapAngle = ((r.gapAngle % 360f) + 360f) % 360f
                        }

                        // Find active ring (lowest index)
                        val activeRing = rings.minByOrNull { it.index } ?: return@withFrameNanos
                        val br = ballRadius(width, height)
                        val t = ringThickness(width, height)
                        val r = ringRadius(width, height, activeRing.index)
                        val innerEdge = r - t * 0.5f
                        val dist = ballPos.getDistance()

                        // Contact starts when the ball's outer edge reaches the inner edge of the
                        // stroke, half a thickness inside the ring radius.
                        if (dist + br >= innerEdge) {
                            // atan2 on canvas coordinates, where y points down, gives clockwise
                            // degrees from the positive x axis. drawArc uses the same convention,
                            // so the result compares directly with gapAngle.
                            val ballAngle = ((atan2(ballPos.y.toDouble(), ballPos.x.toDouble()).toFloat()
                                * 180f / PI.toFloat()) + 360f) % 360f
                            // The gap is centred on gapAngle; with a 50° gap, the ball passes when
                            // its angle lies within 25° either side.
                            val inGap = abs(angularDiff(ballAngle, activeRing.gapAngle)) <= gapSize * 0.5f

                            if (inGap) {
                                // Ball passes through the gap — start dying animation and remove ring
                                dyingRings.add(
                                    DyingRing(
                                        ringIndex = activeRing.index,
                                        radius = r,
                                        thickness = t,
                                        gapAngle = activeRing.gapAngle,
                                        alpha = 1f,
                                        fallY = 0f,
                                        breakSeed = Random.nextInt()
                                    )
                                )
                                // After the removal, the next index becomes the active ring on the
                                // following frame.
                                rings.remove(activeRing)
                                // Accelerate ball
                                ballVel = ballVel * 1.02f
                                // Reverse all remaining rings
                                for (ring in rings) {
                                    // Each pass flips the spin direction of every remaining ring.
                                    ring.angularSpeed *= -1f
                                }
                                if (rings.isEmpty()) {
                                    phase = RingGamePhase.WIN
                                    outcomeTimer = 3.5f
                                }
                            } else {
                                // Bounce off the ring wall
                                val normal = if (dist > 0.01f) ballPos / dist else Offset(1f, 0f)
                                val dot = ballVel.x * normal.x + ballVel.y * normal.y
                                // Reflects only while the ball moves outward, so a ball already
                                // heading inward is not flipped back into the wall.
                                if (dot > 0f) {
                                    ballVel = ballVel - normal * (2f * dot)
                                }
                                // Places the ball 1 px inside the contact distance, so it no
                                // longer overlaps the wall on the next frame.
                                ballPos = normal * (innerEdge - br - 1f)
                            }
                        }
                    }
                }
            }
        }
    }

    Canvas(
        modifier = modifier
            .fillMaxSize()
            .onSizeChanged { (w, h) ->
                width = w.toFloat()
                height = h.toFloat()
            }
    ) {
        // Drawing inside translate uses the canvas centre as origin, matching the physics
        // coordinates.
        val cx = width / 2
        val cy = height / 2
        val ballR = ballRadius(width, height)
        val t = ringThickness(width, height)

        translate(cx, cy) {
            // Draw dying ring animations first (behind alive rings)
            for (dr in dyingRings) {
                val color = getRingColor(numRings, gradientColors, dr.ringIndex)
                when (dyingAnimation) {
                    DyingRingAnimation.FALL -> {
                        // The arc starts half a gap after gapAngle and sweeps the rest of the
                        // circle, so the hole is centred as in the collision test. For example,
                        // gapAngle 270 with a 50° gap draws from 295° round to 245°.
                        val arcStart = dr.gapAngle + gapSize * 0.5f
                        val arcSweep = 360f - gapSize
                        val left = 0f
                        val top = dr.fallY
                        translate(left, top) {
                            drawArc(
                                color = color.copy(alpha = dr.alpha * 0.88f),
                                startAngle = arcStart,
                                sweepAngle = arcSweep,
                                useCenter = false,
                                topLeft = Offset(-dr.radius, -dr.radius),
                                size = Size(dr.radius * 2, dr.radius * 2),
                                style = Stroke(width = dr.thickness, cap = StrokeCap.Round)
                            )
                        }
                    }
                    DyingRingAnimation.SHATTER -> {
                        drawDyingRingShatter(dr, color, gapSize)
                    }
                }
            }

            // Draw alive rings (outer to inner for proper layering)
            for (ring in rings.asReversed()) {
                val r = ringRadius(width, height, ring.index)
                val color = getRingColor(numRings, gradientColors, ring.index)
                val arcStart = ring.gapAngle + gapSize * 0.5f
                val arcSweep = 360f - gapSize

                // Butt caps end the stroke exactly at the gap edges, so the glass pane fits the
                // gap. Round caps would bulge half a thickness into it.
                val strokeCap = if (dyingAnimation == DyingRingAnimation.SHATTER) StrokeCap.Butt else StrokeCap.Round

                drawArc(
                    color = color.copy(alpha = 0.88f),
                    startAngle = arcStart,
                    sweepAngle = arcSweep,
                    useCenter = false,
                    topLeft = Offset(-r, -r),
                    size = Size(r * 2, r * 2),
                    style = Stroke(width = t, cap = strokeCap)
                )

                // Glass pane filling the gap
                if (dyingAnimation == DyingRingAnimation.SHATTER) {
                    val shineColor = SimulationColors.glassBlue
                    val glassStart = ring.gapAngle - gapSize * 0.5f

                    drawArc(
                        color = shineColor,
                        startAngle = glassStart,
                        sweepAngle = gapSize,
                        useCenter = false,
                        topLeft = Offset(-r, -r),
                        size = Size(r * 2, r * 2),
                        style = Stroke(width = t, cap = StrokeCap.Butt)
                    )
                }
            }

            // Ball trail
            if (showTrail && trail.size >= 2) {
                val trailStroke = ballR / 5f
                trail.zipWithNext().forEachIndexed { i, (a, b) ->
                    val progress = (i + 1f) / (trail.size - 1).coerceAtLeast(1)
                    val alpha = progress * progress
                    // The hue cycles 120° per second of simulated time and spans the full colour
                    // wheel along the trail.
                    val hue = (elapsed * 120f + progress * 360f) % 360f
                    val color = Color.hsv(hue, 1f, 1f, alpha)
                    drawLine(color = color, start = a, end = b, strokeWidth = trailStroke, cap = StrokeCap.Round)
                }
            }

            // Ball
            val ballColor = when (phase) {
                RingGamePhase.WIN -> SimulationColors.winGreen
                RingGamePhase.LOSE -> SimulationColors.loseRed
                RingGamePhase.PLAYING -> Color.Gray
            }
            drawCircle(color = ballColor, radius = ballR, center = ballPos)
            drawCircle(
                color = SimulationColors.whiteAlpha60,
                radius = ballR * 0.3f,
                center = Offset(ballPos.x - ballR * 0.28f, ballPos.y - ballR * 0.28f)
            )
        }

        // Timer bar (drawn outside the translate block so it's relative to full canvas)
        if (phase == RingGamePhase.PLAYING) {
            // Shows the fraction of the 90 s still left; the bar is hidden once the phase leaves
            // PLAYING.
            val frac = (timeLeft / totalTime).coerceIn(0f, 1f)
            drawTimerBar(frac, width, height)
        }
    }
}

/**
 * Progress is derived from the fade as 1 - alpha, so it runs from 0 to 1 over the ring's life. A
 * Random seeded with breakSeed recreates the same widths, spins and speeds on every frame. The
 * number and order of rng calls must therefore stay fixed, or the shards would jump between
 * frames.
 */
private fun DrawScope.drawDyingRingShatter(dr: DyingRing, color: Color, gapSize: Float) {
    val progress = 1f - dr.alpha
    val rng = Random(dr.breakSeed)
    val shardH = dr.thickness
    val arcSweep = 360f - gapSize
    val arcStart = dr.gapAngle + gapSize * 0.5f
    val arcLength = 2f * PI.toFloat() * dr.radius * arcSweep / 360f
    // Aims for about one shard per 1.8 thicknesses of arc, clamped to 3..12. For radius 130,
    // thickness 10 and a 50° gap, the arc is about 703 px; 703/18 ≈ 39, which clamps to 12 shards
    // about 59 px wide before the random scaling.
    val numShards = (arcLength / (dr.thickness * 1.8f)).toInt().coerceIn(3, 12)
    val shardW = arcLength / numShards
    // At full progress a shard moves 1.3 radii outward, multiplied by its own factor of 1 to 2.
    val flyDist = dr.radius * 1.3f * progress

    // Broken arc pieces fly outward
    for (i in 0 until numShards) {
        val shardCenterDeg = arcStart + (i + 0.5f) * arcSweep / numShards
        val shardRad = shardCenterDeg * PI.toFloat() / 180f
        val spin = (if (rng.nextBoolean()) 1f else -1f) * (80f + rng.nextFloat() * 60f)
        // Each shard's width is scaled by 0.3 to 1.3, and its spin reaches 80 to 140 degrees at
        // full progress, in a random direction.
        val thisShardW = shardW * (rng.nextFloat() * 1.0f + 0.3f)
        val speedMult = 1f + rng.nextFloat() * 1f

        val cx = cos(shardRad) * (dr.radius + flyDist * speedMult)
        val cy = sin(shardRad) * (dr.radius + flyDist * speedMult)

        // The rect is drawn at the origin, so translating by the point minus half the rect's size
        // centres it there. Rotating about its centre by the angle + 90 then lays it along the
        // ring's tangent before the spin is added.
        withTransform({
            translate(cx - thisShardW / 2f, cy - shardH / 2f)
            rotate(
                degrees = shardCenterDeg + 90f + spin * progress,
                pivot = Offset(thisShardW / 2f, shardH / 2f)
            )
        }) {
            drawRect(
                color = color.copy(alpha = dr.alpha),
                size = Size(thisShardW, shardH)
            )
        }
    }

    // Glass shards fly outward from the gap
    val gapShardW = 2f * PI.toFloat() * dr.radius * (gapSize / 2f) / 360f

    // Each glass shard tumbles with its own spin and speed
    val glassSpin1 = (if (rng.nextBoolean()) 1f else -1f) * (60f + rng.nextFloat() * 40f)
    val glassSpin2 = (if (rng.nextBoolean()) 1f else -1f) * (60f + rng.nextFloat() * 40f)
    val glassSpeed1 = 1f + rng.nextFloat() * 1f
    val glassSpeed2 = 1f + rng.nextFloat() * 1f

    for ((angleDeg, spin, speedMult) in listOf(
        Triple(dr.gapAngle - gapSize * 0.25f, glassSpin1, glassSpeed1),
        Triple(dr.gapAngle + gapSize * 0.25f, glassSpin2, glassSpeed2)
    )) {
        val angleRad = angleDeg * PI.toFloat() / 180f
        val cx = cos(angleRad) * (dr.radius + flyDist * speedMult)
        val cy = sin(angleRad) * (dr.radius + flyDist * speedMult)

        withTransform({
            translate(cx - gapShardW / 2f, cy - shardH / 2f)
            rotate(
                degrees = angleDeg + 90f + spin * progress,
                pivot = Offset(gapShardW / 2f, shardH / 2f)
            )
        }) {
            // The glass keeps its own base alpha, scaled by the ring's fade.
            drawRect(
                color = SimulationColors.glassBlue.copy(alpha = SimulationColors.glassBlue.alpha * dr.alpha),
                size = Size(gapShardW, shardH)
            )
        }
    }
}

private fun getRingColor(numRings: Int, gradientColors: Pair<Color, Color>, index: Int): Color {
    // The ring colour blends between the gradient ends by index; with 16 rings, index 5 uses t =
    // 5/15 ≈ 0.33. The coercion avoids dividing by zero when there is a single ring.
    val t = index.toFloat() / (numRings - 1).coerceAtLeast(1)
    return lerp(gradientColors.first, gradientColors.second, t)
}

/**
 * Sizes scale with the smaller canvas side: the ball radius is 1% and the ring thickness 2%,
 * giving 5 px and 10 px on a 500 px canvas.
 */
private fun ballRadius(width: Float, height: Float) = min(width, height) * 0.01f
private fun ringThickness(width: Float, height: Float) = min(width, height) * 0.02f
/**
 * Ring i has a radius of 4 ball radii plus (i + 1) thicknesses, so 30, 40, 50 … px on a 500 px
 * canvas.
 */
private fun ringRadius(width: Float, height: Float, index: Int): Float {
    val t = ringThickness(width, height)
    return ballRadius(width, height) * 4 + t + index * t
}

/**
 * Returns the signed difference a - b wrapped into (-180, 180]; a = 10, b = 350 gives 20, and a =
 * 350, b = 10 gives -20.
 */
private fun angularDiff(a: Float, b: Float): Float {
    var d = ((a - b) % 360f + 360f) % 360f
    if (d > 180f) d -= 360f
    return d
}

@Preview
@Composable
private fun BallBouncingPreview() {
    BallBouncing()
}
