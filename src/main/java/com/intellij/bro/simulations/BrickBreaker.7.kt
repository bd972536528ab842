package com.intellij.bro.simulations

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.intellij.bro.utils.SimulationColors

@Preview
@Composable
private fun BrickBreakerPreview() {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        BrickBreakerPowerUpPreviewRow()

        BrickBreakerBrickPreviewRow(
            modifier = Modifier.padding(top = 12.dp)
        )

        // weight(1f) gives the game area whatever height the two preview rows leave. This works
        // only inside the Column's scope.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(top = 16.dp)
        ) {
            BrickBreaker(
                modifier = Modifier.fillMaxSize()
            )
        }
    }
}

/**
 * Draws a horizontal groove three pixels tall as stacked one-pixel bands: shadow at y, mortar at y
 * + 1, highlight at y + 2. With y = 10, rows 10 to 12 are covered.
 */
private fun drawHGroove(drawScope: DrawScope, x: Float, y: Float, width: Float) {
    // Top shadow
    drawScope.drawRect(
        color = SimulationColors.brickBreakerGrooveShadow.copy(alpha = 0.7f),
        topLeft = Offset(x, y),
        size = Size(width, 1f)
    )
    // Mortar center
    drawScope.drawRect(
        color = SimulationColors.mortarBeige.copy(alpha = 0.85f),
        topLeft = Offset(x, y + 1f),
        size = Size(width, 1f)
    )
    // Bottom highlight
    drawScope.drawRect(
        color = SimulationColors.brickBreakerHighlight.copy(alpha = 0.25f),
        topLeft = Offset(x, y + 2f),
        size = Size(width, 1f)
    )
}
