package com.intellij.bro.simulations

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

// Helper function to draw scale power-up icon
private fun DrawScope.drawScalePowerUp(
    center: Offset,
    size: Float,
    color: Color,
    expand: Boolean
) {
    val targetRadius = size * 0.1f

    // Draw small circle in center
    drawCircle(
        color = color,
        radius = targetRadius,
        center = center
    )

    // For size 40: corners at ±12, tips at ±4, stroke width 2.
    val cornerOffset = size * 0.3f
    val tipInset = size * 0.1f
    val arrowStroke = size * 0.05f

    // One arrow per diagonal, between a corner and a point just off the center
    val corners = listOf(
        Offset(center.x - cornerOffset, center.y - cornerOffset),
        Offset(center.x + cornerOffset, center.y - cornerOffset),
        Offset(center.x - cornerOffset, center.y + cornerOffset),
        Offset(center.x + cornerOffset, center.y + cornerOffset)
    )

    // The tip sits tipInset along both axes, about 0.14 * size from center, so arrows stop just
    // outside the dot of radius 0.1 * size.
    corners.forEach { corner ->
        val towardCenter = Offset(
            center.x + (if (corner.x < center.x) -tipInset else tipInset),
            center.y + (if (corner.y < center.y) -tipInset else tipInset)
        )

        // For expand: point outward to the corner; for contract: point inward to the center
        val start = if (expand) towardCenter else corner
        val end = if (expand) corner else towardCenter

        drawArrow(this, start, end, color, arrowStroke)
    }
}

// Helper function to draw fragile break power-up icon
private fun DrawScope.drawFragileBreakPowerUp(
    center: Offset,
    size: Float,
    color: Color
) {
    // Equal halves make a square covering 0.8 of size, e.g. 32 x 32 for size 40.
    val halfW = size * 0.4f
    val halfH = size * 0.4f
    val rectTopLeft = Offset(
        center.x - halfW,
        center.y - halfH
    )
    val rectSize = Size(halfW * 2, halfH * 2)

    // Draw rounded rectangle with glow
    drawRoundRect(
        color = color.copy(alpha = 0.2f),
        topLeft = Offset(rectTopLeft.x - 2, rectTopLeft.y - 2),
        size = Size(rectSize.width + 4, rectSize.height + 4),
        cornerRadius = CornerRadius(6f, 6f)
    )

    // Drawn over the glow rect at the same alpha, so the inside stacks to about 0.36 opacity while
    // only the outer 2 px ring stays at 0.2.
    drawRoundRect(
        color = color.copy(alpha = 0.2f),
        topLeft = rectTopLeft,
        size = rectSize,
        cornerRadius = CornerRadius(5f, 5f)
    )

    // Draw a rounded rectangle with cracks (fragile look)
    drawRoundRect(
        color = color,
        topLeft = rectTopLeft,
        size = rectSize,
        cornerRadius = CornerRadius(5f, 5f),
        style = Stroke(width = 1.8f)
    )

    // Runs from the top edge to the bottom edge of the square, zig-zagging by fractions of size so
    // it scales with the icon.
    val crack = Path().apply {
        // Main vertical crack
        moveTo(center.x, center.y - halfH)
        lineTo(center.x - size * 0.06f, center.y - size * 0.06f)
        lineTo(center.x + size * 0.02f, center.y - size * 0.01f)
        lineTo(center.x - size * 0.05f, center.y + halfH)
    }

    drawPath(
        path = crack,
        color = color,
        style = Stroke(width = 2f)
    )
}
