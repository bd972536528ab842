package com.intellij.bro.simulations

import androidx.compose.ui.graphics.Color
import com.intellij.bro.utils.SimulationColors
import kotlin.math.PI
import kotlin.random.Random
import kotlin.Triple

// ---------------------------------------------------------------------------
//  Data model
// ---------------------------------------------------------------------------

private class Fruit(
    val kindIndex: Int,
    val emoji: String,
    val color: Color,
    var pos: Vector2D,
    var vel: Vector2D,
    val radius: Float,
    val rotSpeed: Float,
    var rot: Float = 0f,
    var sliced: Boolean = false,
    var isBomb: Boolean = false,
)

/** Pre-computed static pulp-texture details, keyed to an angular window in the fruit's local frame. */
private class PulpTexture(
    val fiberAngles: List<Float>,          // rad — fiber strand directions
    val cells: List<Triple<Float, Float, Float>>, // Triple<angleRad, distFrac, halfFrac>
    val seeds: List<Triple<Float, Float, Float>>, // Triple<angleRad, distFrac, rotOffsetDeg>
)

private class FruitHalf(
    val emoji: String,
    val color: Color,
    val size: Float,
    val isLeft: Boolean,
    var pos: Vector2D,
    var vel: Vector2D,
    var rot: Float,
    val rotSpeed: Float,
    val cutNormX: Float,
    val cutNormY: Float,
    var alpha: Float = 1f,
    val pulpTexture: PulpTexture? = null, // null when the half has no pulp texture
)

private class MidSlicePulp(
    var cx: Float,
    var cy: Float,
    val cutNormX: Float,   // unit normal pointing up/away from top-half flesh
    val cutNormY: Float,
    val halfSize: Float,
    var alpha: Float = 1f,
)

private class FlyingSword(
    var pos: Vector2D,
    var vel: Vector2D,
    var rot: Float,
    val rotSpeed: Float,
    var alpha: Float = 1f,
)

private class MarkedForSlice(val startAngle: Float, val sweepAngle: Float, val size: Float)

private class StreakPoint(val x: Float, val y: Float, var alpha: Float)

private class Burst(
    var x: Float, var y: Float,
    val vx: Float, val vy: Float,
    var life: Float,
    val hue: Float,
)

private class BGParticle(val x: Float, val y: Float, val sizePx: Float, val alpha: Float)

// ---------------------------------------------------------------------------
//  Fruit catalogue
// ---------------------------------------------------------------------------

private data class FruitDef(val emoji: String, val color: Color)

/**
 * The carrot reuses the orange colour, so colour alone does not identify a kind.
 */
private val FRUIT_DEFS = listOf(
    FruitDef("🍎", SimulationColors.fruitApple),
    FruitDef("🍊", SimulationColors.fruitOrange),
    FruitDef("🍋", SimulationColors.fruitLemon),
    FruitDef("🍇", SimulationColors.fruitGrape),
    FruitDef("🍓", SimulationColors.fruitStrawberry),
    FruitDef("🥭", SimulationColors.fruitMango),
    FruitDef("🍍", SimulationColors.fruitPineapple),
    FruitDef("🍑", SimulationColors.fruitPeach),
    FruitDef("🥕", SimulationColors.fruitOrange),
    FruitDef("🍌", SimulationColors.fruitBanana),
)

// ---------------------------------------------------------------------------
//  Game tuning
// ---------------------------------------------------------------------------

private const val GAME_DURATION = 60f
private const val LIVES_START = 3
private const val GRAVITY_BASE = 900f
private const val GRAVITY_INCREMENT = 25f
private const val CURSOR_SPEED = 1080f
private const val SWIPE_ADVANCE = 5.4f
private const val BOMB_EXCLUSION_DIST = 90f

// ---------------------------------------------------------------------------
//  Texture generation helpers
// ---------------------------------------------------------------------------

/** Build a cross-section pulp texture for an emoji whose cut starts at [cutStartDeg] and sweeps [sweepDeg]. */
private fun buildPulpTexture(rng: Random, cutStartDeg: Float, sweepDeg: Float): PulpTexture {
    // Radial fiber strands — 6..9 lines fanning from centre into the cut face
    val fiberCount = 6 + rng.nextInt(4)
    // Fibers are evenly spaced at i/fiberCount, which stays below 1, so the last fiber stops one
    // step short of the sweep end; 6 fibers over 90° fall at 0°, 15°, …, 75° past cutStartDeg. A
    // zero sweepDeg stacks every angle on cutStartDeg.
    val fiberAngles = (0 until fiberCount).map { i ->
        val deg = cutStartDeg + sweepDeg * (i.toFloat() / fiberCount)
        deg * PI.toFloat() / 180f
    }

    // Seed cavities — 8..14, scattered across the cut zone
    val cellCount = 8 + rng.nextInt(7)
    // Distance fractions fall in 0.30–0.82 and half-size fractions in 0.028–0.060.
    val cells = (0 until cellCount).map {
        // Cells keep a 5% margin at each end of the sweep: for a 180° sweep they land between 9°
        // and 171° past cutStartDeg.
        val deg = cutStartDeg + sweepDeg * (0.05f + rng.nextFloat() * 0.90f)
        Triple(
            deg * PI.toFloat() / 180f,
            0.30f + rng.nextFloat() * 0.52f,          // distance fraction from centre
            0.028f + rng.nextFloat() * 0.032f,         // half-size fraction
        )
    }

    // Half-moon seeds — 2..4 within the cut zone
    val seedCount = 2 + rng.nextInt(3)
    val seeds = (0 until seedCount).map {
        // Seeds use a narrower 15%–85% band than cells, so they stay nearer the middle of the cut.
        val deg = cutStartDeg + sweepDeg * (0.15f + rng.nextFloat() * 0.70f)
        // Distance fractions fall in 0.15–0.57, closer to the centre than the cells.
        Triple(
            deg * PI.toFloat() / 180f,
            0.15f + rng.nextFloat() * 0.42f,           // distance fraction from centre
            rng.nextFloat() * 360f,                     // base rotation offset in degrees
        )
    }

    // Random values are drawn in a fixed order (counts first, then per-item values), so an
    // identically seeded rng with the same arguments rebuilds the same texture.
    return PulpTexture(fiberAngles, cells, seeds)
}
