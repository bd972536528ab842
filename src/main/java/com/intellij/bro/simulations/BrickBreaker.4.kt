package com.intellij.bro.simulations

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import com.intellij.bro.utils.BrickBreakerMapRect
import com.intellij.bro.utils.SimulationColors
import kotlin.math.max

private fun DrawScope.drawFragileBrick(rect: BrickBreakerMapRect) {
    val topLeft = Offset(rect.x, rect.y)
    val brickSize = Size(rect.width, rect.height)
    val corner = CornerRadius(10f, 10f)

    // Using the larger side as the radius makes the gradient reach transparent only past the far
    // edge, centred slightly above the middle.
    val gradient = Brush.radialGradient(
        colors = listOf(
            SimulationColors.brickBreakerHighlight.copy(alpha = 0.2f),
            SimulationColors.glassBlue.copy(alpha = 0.55f),
            SimulationColors.brickBreakerTransparent
        ),
        center = Offset(rect.x + rect.width * 0.5f, rect.y + rect.height * 0.45f),
        radius = max(rect.width, rect.height)
    )

    // The fill is drawn before the outlines so the strokes stay visible on top.
    drawRoundRect(
        brush = gradient,
        topLeft = topLeft,
        size = brickSize,
        cornerRadius = corner,
        alpha = 0.95f
    )
    drawRoundRect(
        color = SimulationColors.brickBreakerHighlight.copy(alpha = 0.45f),
        topLeft = topLeft,
        size = brickSize,
        cornerRadius = corner,
        style = Stroke(width = 1.5f)
    )

    val innerStroke = SimulationColors.brickBreakerFragileOutline
    // Inset by half of the 3px total so the inner outline sits inside the outer stroke. The size
    // is clamped at zero so a brick narrower or shorter than 3px never gets a negative size, e.g.
    // a 20x8 brick gives a 17x5 outline.
    drawRoundRect(
        color = innerStroke,
        topLeft = Offset(rect.x + 1.5f, rect.y + 1.5f),
        size = Size((rect.width - 3f).coerceAtLeast(0f), (rect.height - 3f).coerceAtLeast(0f)),
        cornerRadius = corner,
        style = Stroke(width = 1f)
    )

    drawLine(
        color = SimulationColors.brickBreakerHighlight.copy(alpha = 0.28f),
        start = Offset(rect.x + rect.width * 0.18f, rect.y + rect.height * 0.28f),
        end = Offset(rect.x + rect.width * 0.82f, rect.y + rect.height * 0.62f),
        strokeWidth = 1.2f
    )
}

private fun DrawScope.drawMultiBallPowerUp(
    center: Offset,
    size: Float,
    color: Color,
    ballCount: Int
) {
    val half = size / 2f
    // For size 40 the plus sits 10 left of center with 5.6-long arms and 3.2-wide strokes, and the
    // balls (radius 4) start 4 right of center.
    val plusCenter = Offset(center.x - half * 0.5f, center.y)
    val plusSize = size * 0.14f
    val lineWidth = size * 0.08f
    drawLine(
        color = color,
        start = Offset(plusCenter.x - plusSize, plusCenter.y),
        end = Offset(plusCenter.x + plusSize, plusCenter.y),
        strokeWidth = lineWidth
    )
    drawLine(
        color = color,
        start = Offset(plusCenter.x, plusCenter.y - plusSize),
        end = Offset(plusCenter.x, plusCenter.y + plusSize),
        strokeWidth = lineWidth
    )

    val ballRadius = size * 0.1f
    val ballOffset = half * 0.2f
    val baseX = center.x + ballOffset
    // Only 1 and 2 have their own layouts; any other count, including 0 or negatives, draws the
    // three-ball cluster.
    val ballCenters = when (ballCount) {
        1 -> listOf(Offset(baseX, center.y))
        2 -> listOf(
            Offset(baseX, center.y - size * 0.17f),
            Offset(baseX, center.y + size * 0.17f)
        )
        else -> listOf(
            Offset(baseX, center.y + size * 0.2f),
            Offset(baseX + size * 0.3f, center.y + size * 0.2f),
            Offset(baseX + size * 0.15f, center.y - size * 0.14f)
        )
    }
    ballCenters.forEach { ballCenter ->
        drawCircle(color = color, radius = ballRadius, center = ballCenter)
    }
}
