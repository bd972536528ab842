/*
 * Draws a slowly tumbling 3D donut on a Compose Canvas, with a blurred floor shadow, one of three
 * randomly chosen toppings, a countdown bar and one of six randomly chosen composables in the
 * bottom-end corner. A frame loop in LaunchedEffect advances the two rotation angles and a
 * 30-second countdown, both scaled by playback speed, and calls onCycleComplete when the countdown
 * hits zero. The draw lambda reads rotA, rotB and timeLeft, so each write from the loop triggers a
 * redraw. Each frame it rebuilds a quad mesh from precomputed trig tables, rotates, culls and
 * shades it from a point light, projects it in perspective, sorts it back to front and fills it.
 * Toppings are drawn last, using the same rotation and projection and a per-point facing test.
 */
package com.intellij.bro.simulations

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.skiaPaint
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.intellij.bro.utils.KodeeDance2D
import com.intellij.bro.utils.KodeeAngry2D
import com.intellij.bro.utils.KodeeNoticeMe2D
import com.intellij.bro.utils.KodeeSitDown2D
import com.intellij.bro.utils.KodeeStanding2D
import com.intellij.bro.utils.Kodee3DSpinning
import com.intellij.bro.utils.SimulationColors
import com.intellij.bro.utils.drawTimerBar
import org.jetbrains.skia.FilterBlurMode
import org.jetbrains.skia.MaskFilter
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * Major radius of the ring, in world units; the tube radius follows.
 */
private const val TORUS_R = 1.0f
private const val TORUS_r = 0.42f
/**
 * Mesh resolution: POLY_THETA segments around the tube cross-section times POLY_PHI segments
 * around the ring gives 14 × 22 = 308 quads.
 */
private const val POLY_THETA = 14
private const val POLY_PHI = 22
/**
 * AMBIENT is the brightness floor for unlit faces; SHININESS is the Blinn-Phong exponent, which
 * narrows the highlight.
 */
private const val AMBIENT = 0.15f
private const val SHININESS = 28f

@Composable
fun DonutSimulation(
    modifier: Modifier = Modifier,
    playbackSpeed: Float = 1f,
    onCycleComplete: () -> Unit = {},
    lightOffsetX: Float = 0f,
    lightZ: Float = 2f,
    lightWY: Float = 16f
) {
    // The long-lived frame loop started by LaunchedEffect(Unit) reads these wrappers, so new
    // speeds and callbacks take effect without restarting the loop.
    val currentPlaybackSpeed by rememberUpdatedState(playbackSpeed)
    val currentOnCycleComplete by rememberUpdatedState(onCycleComplete)
    // Cycle length in effective seconds, meaning seconds after scaling by playback speed, so speed
    // 2 finishes a cycle in 15 wall seconds.
    val totalTime = 30f

    var timeLeft by remember { mutableFloatStateOf(totalTime) }

    // Random starting rotation and random per-axis speeds.
    val startA = remember { Random.nextFloat() * 2f * PI.toFloat() }
    val startB = remember { Random.nextFloat() * 2f * PI.toFloat() }
    var rotA by remember { mutableFloatStateOf(startA) }
    var rotB by remember { mutableFloatStateOf(startB) }
    // Per-axis angular velocity in radians per effective second, uniform in [-1.5, 1.5); either
    // axis may turn very slowly or backwards.
    val velA = remember { Random.nextFloat() * 3f - 1.5f }
    val velB = remember { Random.nextFloat() * 3f - 1.5f }

    // One of three looks, picked per mount.
    val donutType = remember { DonutType.entries.random() }
    // Index into the six-way `when` at the bottom; value 6 falls to the else branch.
    val kodeeVariant = remember { (1..6).random() }

    // Sprinkles for PINK_FROSTED: each has a fixed torus surface UV + size + hue.
    val sprinkles = remember {
        // The theta range [-π/2, π/2) keeps cos θ ≥ 0, which places every sprinkle on the outer
        // half of the tube; phi in [0, π) covers half the ring, matching the frosting band.
        List(35) {
            SprinkleData(
                theta = (Random.nextFloat() - 0.5f) * PI.toFloat(),  // outer half of the tube
                phi = Random.nextFloat() * PI.toFloat(),           // half of the ring
                hue = Random.nextFloat() * 360f,
                tiltAngle = Random.nextFloat() * PI.toFloat(),
                length = 6f + Random.nextFloat() * 8f
            )
        }
    }

    // Sugar sprinkles for SUGAR_GLAZED: dense dots (theta, phi, radius).
    val sugarDotPositions = remember {
        // Same surface ranges as the sprinkles; the third value is a screen radius of 1.5 to 4 px
        // before perspective scaling.
        List(500) {
            Triple(
                (Random.nextFloat() - 0.5f) * PI.toFloat(),
                Random.nextFloat() * PI.toFloat(),
                1.5f + Random.nextFloat() * 2.5f
            )
        }
    }

    // Pre-computed trig tables for mesh generation (avoid 308×4 cos/sin per frame).
    val cosTheta = remember { FloatArray(POLY_THETA + 1) { i -> cos(i * 2f * PI.toFloat() / POLY_THETA) } }
    val sinTheta = remember { FloatArray(POLY_THETA + 1) { i -> sin(i * 2f * PI.toFloat() / POLY_THETA) } }
    val cosPhi = remember { FloatArray(POLY_PHI + 1) { i -> cos(i * 2f * PI.toFloat() / POLY_PHI) } }
    val sinPhi = remember { FloatArray(POLY_PHI + 1) { i -> sin(i * 2f * PI.toFloat() / POLY_PHI) } }

    // Reusable face list — clear + refill each frame instead of allocating a new ArrayList.
    val faces = remember { ArrayList<TorusFace>(POLY_THETA * POLY_PHI) }

    // Reusable shadow paint — only the MaskFilter blur radius changes per frame.
    val shadowPaint = remember { Paint().apply { color = Color(0x66000000) } }

    // Cache blur radius to skip MaskFilter recreation when it hasn't changed
    val cachedBlurRadius = remember { floatArrayOf(-1f) }

    LaunchedEffect(Unit) {
        // Takes a baseline timestamp from a real frame so the first measured dt is one frame
        // interval, not the time since an arbitrary origin.
        var lastNanos = withFrameNanos { it }
        while (true) {
            withFrameNanos { nanos ->
                val dt = ((nanos - lastNanos) / 1_000_000_000f).coerceIn(0f, 0.05f)
                lastNanos = nanos
                // Example: a 16.7 ms frame at speed 2 gives eff ≈ 0.033 s. A speed of zero or
                // below gives eff ≤ 0 and freezes both rotation and countdown.
                val eff = dt * currentPlaybackSpeed
                if (eff > 0f) {
                    rotA += velA * eff
                    rotB += velB * eff
                    // Any overshoot past zero is dropped: the callback fires once and the timer
                    // restarts at the full 30 s.
                    timeLeft = (timeLeft - eff).coerceAtLeast(0f)
                    if (timeLeft <= 0f) {
                        currentOnCycleComplete()
                        timeLeft = totalTime
                    }
                }
            }
        }
    }

    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        // Based on the incoming minimum constraints, not the measured size, so a parent that
        // passes zero minimums gives a zero-sized corner composable.
        val kodeeSize = minOf(minWidth, minHeight) * 0.10f

        Canvas(modifier = Modifier.fillMaxSize()) {
            val w = size.width
            val h = size.height
            val cx = w / 2f
            val cy = h / 2f
            // Camera distance in world units; a point at depth z is scaled by fov / (fov + z), so
            // larger z is farther and smaller.
            val fov = 5f
            // Fit the torus diameter 2·(R + r) = 2.84 units to ~0.7 of the canvas.
            val scale = minOf(w, h) * 0.7f / 2.84f

            // Computed once per frame and shared by the mesh, the culling and both topping
            // helpers.
            val sinA = sin(rotA); val cosA = cos(rotA)
            val sinB = sin(rotB); val cosB = cos(rotB)

            // ── Shadow on floor ──────────────────────────────────────────────
            // Light's screen x is offset from the center by lightOffsetX; the floor is at y = h * 0.9 screen.
            val lightSX = cx + lightOffsetX * w * 0.5f

            // Convert light to world coordinates (invert perspective at y=0).
            val lightWX = (lightSX - cx) * (fov + lightZ) / (scale * fov)
            val floorY = h * 0.9f

            // Floor height in world coordinates.
            val floorWorldY = (cy - floorY) / scale  // negative value
            // Projects the origin from a light at height lightWY onto the floor by similar
            // triangles; with the defaults, (16 + 1.62) / 16 ≈ 1.10 magnification. The negative
            // floor height places the shadow on the side opposite the light.
            val stretch = (lightWY - floorWorldY) / lightWY
            val shadowWorldX = lightWX * floorWorldY / lightWY
            val shadowWorldZ = lightZ * floorWorldY / lightWY

            // Shadow center on screen.
            val perspF = fov / (fov + shadowWorldZ)
            // With lightZ = 2, shadowWorldZ ≈ −0.20, so perspF = 5 / 4.8 ≈ 1.04 and the shadow
            // renders slightly larger.
            val shadowSX = cx + shadowWorldX * scale * perspF

            // Screen width of shadow proportional to donut outer radius × stretch.
            val outerRadiusWorld = (TORUS_R + TORUS_r) * stretch
            // The hole's footprint grows with |sin rotA|: at rotA = 0 the ring lies in the screen
            // plane and casts no hole; at rotA = π/2 it lies flat.
            val innerRadiusWorld = (TORUS_R - TORUS_r) * abs(sinA) * stretch
            val outerW = outerRadiusWorld * scale * perspF
            val innerW = innerRadiusWorld * scale * perspF
            val outerH = outerW * 0.12f
            // The outerW > 1 guard avoids dividing by a near-zero width; the inner oval keeps the
            // outer oval's 0.12 aspect ratio.
            val innerH = if (outerW > 1f) outerH * (innerW / outerW) else 0f

            // Build donut-hole shadow path at screen level.
            val shadowPath = Path().apply {
                addOval(Rect(
                    shadowSX - outerW, floorY - outerH,
                    shadowSX + outerW, floorY + outerH
                ))
                if (innerW > 1f) {
                    addOval(Rect(
                        shadowSX - innerW, floorY - innerH,
                        shadowSX + innerW, floorY + innerH
                    ))
                }
                // Even-odd filling turns the overlap with the inner oval into a transparent hole.
                fillType = PathFillType.EvenOdd
            }
            val blurRadius = outerW * 0.08f
            // Only create new MaskFilter when blur radius changes significantly (>0.5px threshold).
            if (kotlin.math.abs(blurRadius - cachedBlurRadius[0]) > 0.5f) {
                // Rebuilding the Skia mask filter only on changes above 0.5 px leaves small size
                // jitter with the previous blur.
                shadowPaint.skiaPaint.maskFilter =
                    MaskFilter.makeBlur(FilterBlurMode.NORMAL, blurRadius)
                cachedBlurRadius[0] = blurRadius
            }
            // Drawn through the underlying canvas so the Paint carrying the mask filter is used.
            // It is drawn before the body so the donut covers it.
            drawContext.canvas.drawPath(shadowPath, shadowPaint)

            // ── Build face list using pre-computed trig tables ────────────────
            faces.clear()
            for (ti in 0 until POLY_THETA) {
                val ti1 = (ti + 1) % POLY_THETA
                for (pi in 0 until POLY_PHI) {
                    val pi1 = (pi + 1) % POLY_PHI

                    val cT0 = cosTheta[ti]; val sT0 = sinTheta[ti]
                    val cT1 = cosTheta[ti1]; val sT1 = sinTheta[ti1]
                    val cP0 = cosPhi[pi]; val sP0 = sinPhi[pi]
                    val cP1 = cosPhi[pi1]; val sP1 = sinPhi[pi1]

                    // World-space torus vertices
                    val vx00 = (TORUS_R + TORUS_r * cT0) * cP0
                    val vy00 = (TORUS_R + TORUS_r * cT0) * sP0
                    val vz00 = TORUS_r * sT0

                    val vx10 = (TORUS_R + TORUS_r * cT1) * cP0
                    val vy10 = (TORUS_R + TORUS_r * cT1) * sP0
                    val vz10 = TORUS_r * sT1

                    val vx11 = (TORUS_R + TORUS_r * cT1) * cP1
                    val vy11 = (TORUS_R + TORUS_r * cT1) * sP1
                    val vz11 = TORUS_r * sT1

                    val vx01 = (TORUS_R + TORUS_r * cT0) * cP1
                    val vy01 = (TORUS_R + TORUS_r * cT0) * sP1
                    val vz01 = TORUS_r * sT0

                    // Rotates about x by rotA (mixing y and z), then about z by rotB (mixing x and
                    // y); z is final after the first step, so depth and culling ignore rotB.
                    fun rotate(vx: Float, vy: Float, vz: Float): FloatArray {
                        val y1 = vy * cosA - vz * sinA
                        val z1 = vy * sinA + vz * cosA
                        val x2 = vx * cosB - y1 * sinB
                        val y2 = vx * sinB + y1 * cosB
                        return floatArrayOf(x2, y2, z1)
                    }

                    val r00 = rotate(vx00, vy00, vz00)
                    val r10 = rotate(vx10, vy10, vz10)
                    val r11 = rotate(vx11, vy11, vz11)
                    val r01 = rotate(vx01, vy01, vz01)

                    // Back-face culling: skip the quad when the rotated normal's z is
                    // non-negative (facing away from the camera) at all four corners.
                    val sf00 = cT0 * sP0 * sinA + sT0 * cosA
                    val sf10 = cT1 * sP0 * sinA + sT1 * cosA
                    val sf11 = cT1 * sP1 * sinA + sT1 * cosA
                    val sf01 = cT0 * sP1 * sinA + sT0 * cosA
                    if (sf00 >= 0f && sf10 >= 0f && sf11 >= 0f && sf01 >= 0f) continue

                    // Face normal in the rotated world space: the phi edge crossed with the theta
                    // edge points out of the tube.
                    val e1x = r01[0] - r00[0]; val e1y = r01[1] - r00[1]; val e1z = r01[2] - r00[2]
                    val e2x = r10[0] - r00[0]; val e2y = r10[1] - r00[1]; val e2z = r10[2] - r00[2]
                    val nx = e1y * e2z - e1z * e2y
                    val ny = e1z * e2x - e1x * e2z
                    val nz = e1x * e2y - e1y * e2x
                    // The floor of 1e-6 prevents division by zero for a degenerate, zero-area
                    // quad.
                    val nLen = sqrt(nx * nx + ny * ny + nz * nz).coerceAtLeast(1e-6f)
                    val nnx = nx / nLen; val nny = ny / nLen; val nnz = nz / nLen

                    // Face center in world space — used to compute surface→light vector.
                    val faceCx = (r00[0] + r10[0] + r11[0] + r01[0]) / 4f
                    val faceCy = (r00[1] + r10[1] + r11[1] + r01[1]) / 4f
                    val faceCz = (r00[2] + r10[2] + r11[2] + r01[2]) / 4f

                    // Light direction (point source, from the face center to the light in world space).
                    val ldx = lightWX - faceCx
                    val ldy = lightWY - faceCy
                    val ldz = lightZ - faceCz
                    val ldLen = sqrt(ldx * ldx + ldy * ldy + ldz * ldz).coerceAtLeast(1e-6f)
                    val lnx = ldx / ldLen; val lny = ldy / ldLen; val lnz = ldz / ldLen

                    // Diffuse: N·L clamped. Lit side receives it most, shadow side shows ambient only.
                    val nDotL = nnx * lnx + nny * lny + nnz * lnz
                    val diffuse = maxOf(0f, nDotL)

                    // Blinn-Phong specular: H = normalize(L + V), V = (0, 0, -1) toward camera.
                    val hvz = lnz - 1f
                    val hvLen = sqrt(lnx * lnx + lny * lny + hvz * hvz).coerceAtLeast(1e-6f)
                    val nDotH = (nnx * lnx / hvLen + nny * lny / hvLen + nnz * hvz / hvLen)
                        .coerceAtLeast(0f)
                    // Exponent 28 keeps the highlight tight: N·H = 0.98 gives about 0.57, but 0.9
                    // gives only about 0.05.
                    val specular = nDotH.pow(SHININESS)

                    // The unclamped maximum is 0.15 + 0.7 + 0.5 = 1.35, hence the clamp; a face
                    // turned fully away keeps 0.15.
                    val brightness = (AMBIENT + 0.7f * diffuse + 0.5f * specular).coerceIn(0f, 1f)

                    val avgPhi = (pi + pi1) * PI.toFloat() / POLY_PHI
                    // Example: quad pi = 0 gives avgPhi = π/22 ≈ 0.143, which is cake; pi = 1
                    // gives ≈ 0.428, which is frosting; pi = 10 gives ≈ 2.999, which is cake. Only
                    // quads 1 through 9 get frosting.
                    val isFrostingZone = avgPhi in 0.15707964f..2.984513f

                    val baseColor: Color = when (donutType) {
                        DonutType.PINK_FROSTED -> when {
                            isFrostingZone -> lerp(SimulationColors.donutGlazeDark, SimulationColors.donutGlazeLight, brightness)
                            else -> lerp(SimulationColors.donutCakeDark, SimulationColors.donutCakeLight, brightness)
                        }
                        DonutType.CHOCOLATE -> when {
                            isFrostingZone -> lerp(SimulationColors.donutChocFrostingDark, SimulationColors.donutChocFrostingLight, brightness)
                            else -> lerp(SimulationColors.donutCakeDark, SimulationColors.donutCakeLight, brightness)
                        }
                        // Sugar-glazed uses the plain cake shading; its look comes from the dots
                        // drawn afterwards.
                        DonutType.SUGAR_GLAZED -> lerp(SimulationColors.donutCakeDark, SimulationColors.donutCakeLight, brightness)
                    }

                    // Sort key: larger average z means farther from the camera.
                    val avgZ = (r00[2] + r10[2] + r11[2] + r01[2]) / 4f

                    // Perspective projection inline
                    val proj00 = fov / (fov + r00[2]); val x00 = cx + r00[0] * scale * proj00; val y00 = cy - r00[1] * scale * proj00
                    val s00 = Offset(x00, y00)
                    val proj10 = fov / (fov + r10[2]); val x10 = cx + r10[0] * scale * proj10; val y10 = cy - r10[1] * scale * proj10
                    val s10 = Offset(x10, y10)
                    val proj11 = fov / (fov + r11[2]); val x11 = cx + r11[0] * scale * proj11; val y11 = cy - r11[1] * scale * proj11
                    val s11 = Offset(x11, y11)
                    val proj01 = fov / (fov + r01[2]); val x01 = cx + r01[0] * scale * proj01; val y01 = cy - r01[1] * scale * proj01
                    val s01 = Offset(x01, y01)

                    faces.add(TorusFace(listOf(s00, s10, s11, s01), avgZ, baseColor))
                }
            }

            // ── Painter's sort (back-to-front) and draw donut body ────────────
            faces.sortByDescending { it.avgZ }

            // Reuse a single Path across faces to avoid per-face allocation.
            val path = Path()
            for (f in faces) {
                path.reset()
                path.moveTo(f.screenPts[0].x, f.screenPts[0].y)
                path.lineTo(f.screenPts[1].x, f.screenPts[1].y)
                path.lineTo(f.screenPts[2].x, f.screenPts[2].y)
                path.lineTo(f.screenPts[3].x, f.screenPts[3].y)
                path.close()
                drawPath(path, f.color)
            }

            // ── Type-specific details drawn on top ────────────────────────────
            when (donutType) {
                DonutType.PINK_FROSTED -> {
                    sprinkles.forEach { s ->
                        drawSprinkle(this, s, sinA, cosA, sinB, cosB, cx, cy, scale, fov, 1f)
                    }
                }
                DonutType.CHOCOLATE -> {
                    // No extra details
                }
                DonutType.SUGAR_GLAZED -> {
                    sugarDotPositions.forEach { (theta, phi, dotRadius) ->
                        drawSugarDot(this, theta, phi, dotRadius, sinA, cosA, sinB, cosB, cx, cy, scale, fov, 1f)
                    }
                }
            }

            // ── Timer progress bar at bottom ─────────────────────────────────
            val frac = (timeLeft / totalTime).coerceIn(0f, 1f)
            drawTimerBar(frac, w, h)
        }

        // ── Kodee observer — random variant per mount, sized from the min constraints ──
        val kodeeMod = Modifier.size(kodeeSize).align(Alignment.BottomEnd).padding(end = 8.dp, bottom = 20.dp)
        when (kodeeVariant) {
            1 -> KodeeStanding2D(kodeeMod)
            2 -> KodeeDance2D(kodeeMod)
            3 -> KodeeNoticeMe2D(kodeeMod)
            4 -> KodeeAngry2D(kodeeMod)
            5 -> KodeeSitDown2D(kodeeMod)
            else -> Kodee3DSpinning(kodeeMod)
        }
    }
}

/**
 * Draws one sprinkle as a hue-coloured dot when its surface point faces the camera. It uses the
 * same torus, rotation and projection formulas as the mesh, so it stays glued to the rotating
 * body.
 */
private fun drawSprinkle(
    scope: DrawScope,
    s: SprinkleData,
    sinA: Float, cosA: Float, sinB: Float, cosB: Float,
    cx: Float, cy: Float, scale: Float, fov: Float,
    alpha: Float
) {
    // Returns the projected screen point together with its rotated depth z, which the caller
    // reuses for perspective sizing.
    fun rotateAndProject(theta: Float, phi: Float): Pair<Offset, Float> {
        val tr = TORUS_R + TORUS_r * cos(theta)
        val vx = tr * cos(phi); val vy = tr * sin(phi); val vz = TORUS_r * sin(theta)
        val y1 = vy * cosA - vz * sinA; val z1 = vy * sinA + vz * cosA
        val x2 = vx * cosB - y1 * sinB; val y2 = vx * sinB + y1 * cosB
        val proj = fov / (fov + z1)
        return Offset(cx + x2 * scale * proj, cy - y2 * scale * proj) to z1
    }

    // The same facing value as the mesh culling, at a single point; zero or positive means the
    // point faces away and is skipped.
    val nzRot = cos(s.theta) * sin(s.phi) * sinA + sin(s.theta) * cosA
    if (nzRot >= 0f) return

    val (center, z) = rotateAndProject(s.theta, s.phi)
    val col = Color.hsv(s.hue, 0.85f, 0.95f, alpha)
    // Draw the sprinkle as a filled circle scaled by perspective
    val proj = fov / (fov + z)
    // Example: length 10 at depth 0 gives proj = 1 and a 3.5 px radius.
    val w = s.length * 0.35f * proj
    scope.drawCircle(col, w, center)
}

/**
 * Same facing test and projection as drawSprinkle, applied to one sugar dot given by its raw
 * (theta, phi, radius) values.
 */
private fun drawSugarDot(
    scope: DrawScope,
    theta: Float,
    phi: Float,
    dotRadius: Float,
    sinA: Float, cosA: Float, sinB: Float, cosB: Float,
    cx: Float, cy: Float, scale: Float, fov: Float,
    alpha: Float
) {
    fun rotateAndProject(t: Float, p: Float): Pair<Offset, Float> {
        val tr = TORUS_R + TORUS_r * cos(t)
        val vx = tr * cos(p); val vy = tr * sin(p); val vz = TORUS_r * sin(t)
        val y1 = vy * cosA - vz * sinA; val z1 = vy * sinA + vz * cosA
        val x2 = vx * cosB - y1 * sinB; val y2 = vx * sinB + y1 * cosB
        val proj = fov / (fov + z1)
        return Offset(cx + x2 * scale * proj, cy - y2 * scale * proj) to z1
    }

    val nzRot = cos(theta) * sin(phi) * sinA + sin(theta) * cosA
    if (nzRot >= 0f) return

    val (center, z) = rotateAndProject(theta, phi)
    // A pale cream colour at 90% of the given alpha, so the glaze beneath shows through slightly.
    val col = Color(1f, 1f, 0.9f, 0.9f * alpha)
    val proj = fov / (fov + z)
    scope.drawCircle(col, dotRadius * proj, center)
}

@Preview
@Composable
private fun DonutSimulationPreview() {
    // Runs with all defaults: speed 1, a centred light and a no-op cycle callback.
    DonutSimulation()
}
