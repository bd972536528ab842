package com.intellij.bro.simulations

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.tooling.preview.Preview
import com.intellij.bro.utils.SimulationColors
import kotlin.math.abs
import kotlin.random.Random

/**
 * Checker-grid white noise with a horizontal scanline sweeping from top to bottom.
 *
 * Each checker cell contains independent random grayscale noise. When a row of cells
 * is near the scanline, its noise values are brightened and tinted toward the scanline
 * color. Every [NOISE_REFRESH_RATE] seconds, all cells regenerate independent random noise.
 *
 * The simulation runs in a loop — the [onCycleComplete] callback fires every
 * [CYCLE_DURATION] seconds of scaled time, and the animation continues.
 *
 * @param modifier Modifier applied to the [Canvas] composable.
 * @param playbackSpeed Multiplier for animation speed (1.0 = normal).
 * @param onCycleComplete Called each time a cycle completes.
 */
@Composable
fun WhiteNoise(
  modifier: Modifier = Modifier,
  playbackSpeed: Float = 1f,
  onCycleComplete: () -> Unit = {},
) {
  // Updated-state holders let the loop, launched once with a Unit key, read the latest speed and
  // callback without restarting.
  val currentPlaybackSpeed by rememberUpdatedState(playbackSpeed)
  val currentOnCycleComplete by rememberUpdatedState(onCycleComplete)

  var scanlineOffset by remember { mutableFloatStateOf(0f) }
  var cycleTimer by remember { mutableFloatStateOf(0f) }
  var canvasWidth by remember { mutableFloatStateOf(0f) }
  var canvasHeight by remember { mutableFloatStateOf(0f) }
  var noiseGrid by remember { mutableStateOf(FloatArray(0)) }
  var noiseCols by remember { mutableIntStateOf(0) }
  var noiseRefreshTimer by remember { mutableStateOf(0f) }

  LaunchedEffect(Unit) {
    // The first frame only sets the baseline, so the first measured dt is not the whole time since
    // launch.
    var lastNanos = withFrameNanos { it }
    while (true) {
      withFrameNanos { nanos ->
        val dt = ((nanos - lastNanos).toFloat() / 1_000_000_000f).coerceIn(0f, 0.1f)
        lastNanos = nanos
        // Capping the scaled step at 0.05 s keeps a slow frame or a high playbackSpeed from making
        // the scanline and timers jump.
        val eff = (dt * currentPlaybackSpeed).coerceAtMost(0.05f)

        // With SCANLINE_SPEED 0.04, one top-to-bottom sweep takes 25 s of scaled time.
        scanlineOffset = (scanlineOffset + eff * SCANLINE_SPEED) % 1f

        cycleTimer += eff
        if (cycleTimer >= CYCLE_DURATION) {
          // Subtracting rather than resetting carries the overshoot into the next cycle, so cycle
          // timing does not drift.
          cycleTimer -= CYCLE_DURATION
          currentOnCycleComplete()
        }

        noiseRefreshTimer += eff
        // The grid is built only once a size is known; a 405×200 canvas gives 40×20 cells.
        if (noiseRefreshTimer >= NOISE_REFRESH_RATE && canvasWidth > 0f && canvasHeight > 0f) {
          noiseRefreshTimer = 0f
          val cols = (canvasWidth / CELL_SIZE).toInt().coerceAtLeast(1)
          val rows = (canvasHeight / CELL_SIZE).toInt().coerceAtLeast(1)
          noiseCols = cols
          noiseGrid = FloatArray(cols * rows) { Random.nextFloat() }
        }
      }
    }
  }

  Canvas(
    modifier = modifier
      .fillMaxSize()
      .onSizeChanged {
        canvasWidth = it.width.toFloat()
        canvasHeight = it.height.toFloat()
      }
  ) {
    val cols = noiseCols.coerceAtLeast(1)
    // Rows come from the grid, not the canvas, so an older grid stretches to fill the canvas until
    // the next refresh. Before the first refresh only the background is drawn.
    val rows = if (cols > 0 && noiseGrid.isNotEmpty()) noiseGrid.size / cols else 0
    val cellW = size.width / cols
    val cellH = if (rows > 0) size.height / rows else size.height

    // Draw white noise checker-grid with scanline sweep
    drawRect(SimulationColors.WhiteNoiseBackground)

    for (r in 0 until rows) {
      val cellCenterY = (r + 0.5f) * cellH
      // Normalize Y to [0, 1] and compute distance to scanline in the same space
      val normalizedY = cellCenterY / size.height
      // t falls from 1 on the scanline to 0 at distance 0.08; at distance 0.04, t is 0.5 and the
      // smoothstep result is 0.5.
      val t = (1f - (abs(normalizedY - scanlineOffset) / SCANLINE_HALF_WIDTH))
        .coerceIn(0f, 1f)
      val smoothInfluence = t * t * (3f - 2f * t)

      for (c in 0 until cols) {
        // Maps noise to about [0.056, 0.63).
        val noiseValue = (0.08f + noiseGrid[r * cols + c] * 0.82f) * NOISE_BRIGHTNESS
        var value = noiseValue
        if (smoothInfluence > 0f) {
          value = (value * (1f + 0.15f * smoothInfluence)).coerceAtMost(0.9f)
        }
        val baseColor = Color(value, value, value)
        val cellColor = if (smoothInfluence > 0f) {
          lerp(baseColor, SimulationColors.WhiteNoiseScanlineTint, smoothInfluence * 0.3f)
        }
        else {
          baseColor
        }
        val x = c * cellW
        val y = r * cellH
        drawRect(cellColor, Offset(x, y), Size(cellW, cellH))
      }
    }
  }
}

/**
 * Preview with default parameters.
 */
@Preview
@Composable
private fun WhiteNoisePreview() {
  WhiteNoise()
}

private const val CELL_SIZE = 10f
private const val CYCLE_DURATION = 60f
private const val SCANLINE_SPEED = 0.04f
private const val SCANLINE_HALF_WIDTH = 0.08f
private const val NOISE_REFRESH_RATE = 0.1f
private const val NOISE_BRIGHTNESS = 0.7f
