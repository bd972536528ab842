package com.intellij.bro.simulations

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import com.intellij.bro.utils.BrickBreakerMapRect
import com.intellij.bro.utils.SimulationColors
import kotlin.random.Random
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

// Draws the shell of a sturdy brick: a tinted fill, a faint halo around it, a highlight stroke
// just inside its edge, and crack lines that appear as its health drops.
private fun DrawScope.drawSturdyShell(
  rect: BrickBreakerMapRect,
  currentHealth: Int,
  maxHealth: Int,
  seed: Int,
) {
  val overlayAlpha = sturdyShellOverlayAlpha(maxHealth)
  // Nothing is drawn when health is at most 1 or the overlay alpha is not positive.
  if (overlayAlpha <= 0f || currentHealth <= 1) return

  val shellColor = sturdyShellColor(maxHealth)
  val cornerRadius = CornerRadius(10f, 10f)
  drawRoundRect(
    color = shellColor.copy(alpha = overlayAlpha),
    topLeft = Offset(rect.x, rect.y),
    size = Size(rect.width, rect.height),
    cornerRadius = cornerRadius,
  )
  drawRoundRect(
    color = shellColor.copy(alpha = overlayAlpha * 0.25f),
    topLeft = Offset(rect.x - 1f, rect.y - 1f),
    size = Size(rect.width + 2f, rect.height + 2f),
    cornerRadius = cornerRadius,
  )
  // The clamp stops the inset stroke from getting a negative size on bricks narrower than 2px.
  drawRoundRect(
    color = SimulationColors.brickBreakerHighlight.copy(alpha = overlayAlpha * 0.22f),
    topLeft = Offset(rect.x + 1f, rect.y + 1f),
    size = Size((rect.width - 2f).coerceAtLeast(0f), (rect.height - 2f).coerceAtLeast(0f)),
    cornerRadius = cornerRadius,
    style = Stroke(width = 1f),
  )

  val crackProgress = sturdyCrackProgress(currentHealth, maxHealth)
  // Crack i is drawn once visibleCracks exceeds i. For example, progress 0.5 gives 4.25, so cracks
  // 0 to 4 appear. Progress above about 0.82 shows all eight.
  val visibleCracks = (crackProgress * 8.5f)
  repeat(8) { index ->
    val crackReveal = (visibleCracks - index).coerceIn(0f, 1f)
    if (crackReveal <= 0f) return@repeat

    // Seeded per crack so each brick keeps the same crack pattern between frames.
    val random = Random(seed + index)
    val startX = rect.x + rect.width * (0.12f + random.nextFloat() * 0.76f)
    val startY = rect.y + rect.height * (0.08f + random.nextFloat() * 0.22f)
    var previous = Offset(startX, startY)
    val crackPath = Path().apply {
      moveTo(previous.x, previous.y)
      // Each of the three segments moves down 14–36% of the height and sideways up to ±16% of the
      // width. It is clamped 1px inside the brick.
      repeat(3) {
        val nextX = (previous.x + rect.width * ((random.nextFloat() - 0.5f) * 0.32f))
          .coerceIn(rect.x + 1f, rect.x + rect.width - 1f)
        val nextY = (previous.y + rect.height * (0.14f + random.nextFloat() * 0.22f))
          .coerceIn(rect.y + 1f, rect.y + rect.height - 1f)
        previous = Offset(nextX, nextY)
        lineTo(previous.x, previous.y)
      }
    }
    drawPath(
      path = crackPath,
      color = SimulationColors.brickBreakerHighlight.copy(alpha = 0.2f),
      style = Stroke(width = 2f),
    )
  }
}
