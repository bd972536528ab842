package com.intellij.bro.simulations

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.seconds

@Composable
private fun BrickBreakerPowerUpPreviewRow(modifier: Modifier = Modifier) {
  val powerUps = PowerUpKind.entries
  // Skips drawing so the slot width never divides by zero.
  if (powerUps.isEmpty()) return
  Canvas(modifier = modifier.fillMaxWidth().height(96.dp)) {
    // Each kind gets an equal slot with its circle centred in it; at width 400 with 4 kinds,
    // centres fall at 50, 150, 250 and 350.
    val slot = size.width / powerUps.size
    powerUps.forEachIndexed { index, _ ->
      drawCircle(color = Color.White, radius = 15f, center = Offset(slot * (index + 0.5f), size.height / 2f))
    }
  }
}

@Composable
private fun BrickBreakerBrickPreviewRow(modifier: Modifier = Modifier) {
  val state = androidx.compose.runtime.remember { androidx.compose.runtime.mutableIntStateOf(10) }
  // Counts the sturdy brick's health down once per second, wrapping back to 10.
  androidx.compose.runtime.LaunchedEffect(Unit) { while (true) { delay(1.seconds); state.intValue = if (state.intValue > 1) state.intValue - 1 else 10 } }
  Canvas(modifier = modifier.fillMaxWidth().height(84.dp)) {
    // Alpha follows health over 10, so it ranges from opaque at 10 down to 0.1 at 1, never fully
    // invisible.
    drawRect(
      color = Color.White.copy(alpha = state.intValue / 10f),
      topLeft = Offset(size.width / 2f - 30f, size.height / 2f - 12f),
      size = Size(60f, 24f)
    )
  }
}
