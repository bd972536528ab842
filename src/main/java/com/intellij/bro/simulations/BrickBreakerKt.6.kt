package com.intellij.bro.simulations

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.intellij.bro.utils.BrickBreakerMapRect
import com.intellij.bro.utils.MapCell
import com.intellij.bro.utils.SimulationColors
import kotlinx.coroutines.delay

@Composable
private fun BrickBreakerPowerUpPreviewRow(modifier: Modifier = Modifier) {
    // Entry order sets the left-to-right order of the icons.
    val powerUps = remember { PowerUpKind.entries }
    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .height(58.dp),
    ) {
        drawRoundRect(
            color = SimulationColors.brickBreakerPreviewSurface,
            cornerRadius = CornerRadius(18f, 18f),
        )
        // One equal cell per kind. For example, 6 kinds across 600 px give 100 px cells with
        // centers at 50, 150, and so on.
        val cellWidth = size.width / powerUps.size
        val centerY = size.height / 2f
        // Using the smaller of cell width and row height keeps the icon inside its cell in both
        // directions.
        val iconSize = minOf(cellWidth, size.height) * 0.56f
        powerUps.forEachIndexed { index, powerUpKind ->
            val centerX = cellWidth * (index + 0.5f)
            val previewCenter = Offset(centerX, centerY)
            val previewSize = iconSize
            val previewColor = powerUpColor(powerUpKind).copy(alpha = 0.9f)
            when (powerUpKind) {
                PowerUpKind.MULTI_BALL_1 -> drawMultiBallPowerUp(previewCenter, previewSize, previewColor, 1)
                PowerUpKind.MULTI_BALL_2 -> drawMultiBallPowerUp(previewCenter, previewSize, previewColor, 2)
                PowerUpKind.MULTI_BALL_3 -> drawMultiBallPowerUp(previewCenter, previewSize, previewColor, 3)
                PowerUpKind.BALL_BIG -> drawScalePowerUp(previewCenter, previewSize, previewColor, expand = true)
                PowerUpKind.BALL_SMALL -> drawScalePowerUp(previewCenter, previewSize, previewColor, expand = false)
                PowerUpKind.FRAGILE_BREAK -> drawFragileBreakPowerUp(previewCenter, previewSize, previewColor)
            }
        }
    }
}

@Composable
private fun BrickBreakerBrickPreviewRow(modifier: Modifier = Modifier) {
    var animatedSturdyHealth by remember { mutableIntStateOf(10) }
    // Steps the sturdy brick down through its damage states, then back to full health.
    LaunchedEffect(Unit) {
        while (true) {
            delay(600L)
            // Health counts 10, 9, …, 1 and then wraps to 10, so it never reaches 0. At 600 ms a
            // step, one full cycle takes 6 s.
            animatedSturdyHealth = if (animatedSturdyHealth > 1) animatedSturdyHealth - 1 else 10
        }
    }
    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .height(28.dp),
    ) {
        drawRoundRect(
            color = SimulationColors.brickBreakerPreviewSurface,
            cornerRadius = CornerRadius(18f, 18f),
        )
        val columns = 4
        val cellWidth = size.width / columns
        val brickWidth = cellWidth * 0.64f
        val brickHeight = size.height * 0.44f
        val top = (size.height - brickHeight) / 2f
        // Centers each brick in its cell. For example, a 400 px width gives 100 px cells and 64 px
        // bricks at x = 100·index + 18.
        fun rect(index: Int): BrickBreakerMapRect = BrickBreakerMapRect(
            cellWidth * index + (cellWidth - brickWidth) / 2f,
            top,
            brickWidth,
            brickHeight,
        )

        drawBreakableBrickBody(rect(0), col = 0, brickColorMode = BrickColorMode.HSL, brickGradientBrush = null)
        drawBreakableBrickBody(
            rect = rect(1),
            col = 1,
            brickColorMode = BrickColorMode.HSL,
            brickGradientBrush = null,
        )
        // Drawn after the body on the same rect(1), so the shell overlays it. maxHealth matches
        // the animation's reset value of 10.
        drawSturdyShell(
            rect = rect(1),
            currentHealth = animatedSturdyHealth,
            maxHealth = 10,
            seed = sturdyVisualSeed(MapCell(1, 0)),
        )
        drawIndestructibleBrick(rect(2))
        drawFragileBrick(rect(3))
    }
}

@Preview
@Composable
private fun BrickBreakerPreview() {
    BrickBreaker(modifier = Modifier.height(160.dp), onCycleComplete = {})
}
