/*
 * Draws a pre-measured text layout on top of a translucent black rounded rectangle that extends
 * past the text by the given padding on every side, so the label stays readable over busy canvas
 * content.
 */
package com.intellij.bro.utils

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.drawText

object Texts {
    fun DrawScope.drawTextWithBackground(
        textLayout: TextLayoutResult,
        topLeft: Offset,
        horizontalPadding: Float = 12f,
        verticalPadding: Float = 6f
    ) {
        val backgroundColor = Color.Black.copy(alpha = 0.65f)
        val cornerRadius = CornerRadius(16f, 16f)

        // Shifting the background up and left by the padding keeps the text itself exactly at
        // topLeft.
        val backgroundTopLeft = Offset(
            x = topLeft.x - horizontalPadding,
            y = topLeft.y - verticalPadding
        )

        // With a 100x20 layout and default padding this gives 124x32, so the padding is added on
        // both sides.
        val backgroundSize = Size(
            width = textLayout.size.width + (horizontalPadding * 2),
            height = textLayout.size.height + (verticalPadding * 2)
        )

        // The rectangle must be drawn before the text, because later draw calls paint over earlier
        // ones.
        drawRoundRect(
            color = backgroundColor,
            topLeft = backgroundTopLeft,
            size = backgroundSize,
            cornerRadius = cornerRadius
        )

        drawText(
            textLayoutResult = textLayout,
            topLeft = topLeft
        )
    }
}
