package com.intellij.bro.utils

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.withFrameNanos
import kotlin.ranges.coerceAtLeast

private const val TIMER_BAR_HEIGHT = 12f
/**
 * Multiplies each color's existing alpha, so 0.5 halves it rather than replacing it.
 */
private const val TIMER_BAR_ALPHA = 0.5f

/**
 * Draws a semi-transparent timer bar on the canvas.
 *
 * @param fraction Fraction of time remaining (1.0 = full, 0.0 = empty).
 * @param canvasWidth Width of the canvas area.
 * @param canvasHeight Height of the canvas area.
 * @param barColor Color of the fill portion of the bar; when null, it is chosen from [fraction].
 */
fun DrawScope.drawTimerBar(
    fraction: Float,
    canvasWidth: Float,
    canvasHeight: Float,
    barColor: Color? = null,
) {
    // Thresholds: above 0.5 is green, above 0.25 up to 0.5 uses comparingColor, 0.25 or below is
    // red.
    val fillColor = barColor ?: when {
        fraction > 0.5f -> SimulationColors.winGreen
        fraction > 0.25f -> SimulationColors.comparingColor
        else -> SimulationColors.loseRed
    }
    // Bar spans the middle 60% of the width; e.g. width 1000 gives 600 wide starting at x=200.
    val barMaxWidth = canvasWidth * 0.6f
    // Top sits 20 above the bottom edge, so the 12-high bar leaves 8 below it.
    val barY = canvasHeight - 20f
    val barLeft = (canvasWidth - barMaxWidth) / 2f

    // Background bar
    drawRoundRect(
        color = SimulationColors.whiteAlpha35.copy(alpha = SimulationColors.whiteAlpha35.alpha * TIMER_BAR_ALPHA),
        topLeft = Offset(barLeft, barY),
        size = Size(barMaxWidth, TIMER_BAR_HEIGHT),
        cornerRadius = CornerRadius(8f)
    )

    // Fill bar with semi-transparent color
    drawRoundRect(
        color = fillColor.copy(alpha = fillColor.alpha * TIMER_BAR_ALPHA),
        topLeft = Offset(barLeft, barY),
        size = Size(barMaxWidth * fraction, TIMER_BAR_HEIGHT),
        cornerRadius = CornerRadius(8f)
    )
}

@Preview
@Composable
private fun TimerBarPreview() {
    var fraction by remember { mutableStateOf(1f) }

    LaunchedEffect(Unit) {
        // Start time comes from the frame clock so elapsed matches frameTime units.
        var startTime = withFrameNanos { it }
        while (true) {
            withFrameNanos { frameTime ->
                val elapsed = (frameTime - startTime) / 1_000_000_000f
                // The bar empties over 5 seconds, then starts over
                fraction = (1f - elapsed / 5f).coerceAtLeast(0f)
                // Coercion makes fraction exactly 0 once 5 seconds pass, restarting the loop.
                if (fraction == 0f) startTime = frameTime
            }
        }
    }

    Canvas(modifier = Modifier.fillMaxWidth().height(200.dp)) {
        val w = size.width
        // Different color examples
        drawTimerBar(1f, w, size.height * 0.25f, SimulationColors.winGreen)
        drawTimerBar(0.4f, w, size.height * 0.5f, SimulationColors.comparingColor)
        drawTimerBar(0.1f, w, size.height * 0.75f, SimulationColors.loseRed)
        // Color chosen automatically from fraction
        drawTimerBar(fraction, w, size.height)
    }
}
