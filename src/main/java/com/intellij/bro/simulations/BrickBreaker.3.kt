package com.intellij.bro.simulations

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.intellij.bro.utils.BrickBreakerMapRect
import com.intellij.bro.utils.SimulationColors
import kotlin.random.Random

private fun DrawScope.drawIndestructibleBrick(
  rect: BrickBreakerMapRect,
  showLeftBorder: Boolean = true,
  showRightBorder: Boolean = true,
  addSurfaceNoise: Boolean = false,
  seed: Int = 0,
) {
  val red = SimulationColors.brickRed
  val origin = Offset(rect.x, rect.y)
  drawRect(red, origin, Size(rect.width, rect.height))

  val w = rect.width
  val h = rect.height
  val halfH = h / 2f

  // Subtle surface noise/texture on brick face (near-imperceptible)
  if (addSurfaceNoise) {
    // A fixed seed gives the same texture on every frame.
    val rng = Random(seed)
    repeat(4) {
      // Subtracting the minimum patch size keeps the smallest patch inside the brick. Larger
      // patches may overhang the right or bottom edge.
      val nx = origin.x + rng.nextFloat() * (w - 6f)
      val ny = origin.y + rng.nextFloat() * (h - 5f)
      val nw = 6f + rng.nextFloat() * 9f
      val nh = 4f + rng.nextFloat() * 5f
      val isHighlight = rng.nextBoolean()
      val patchAlpha = 0.04f
      drawRect(
        if (isHighlight) SimulationColors.brickBreakerHighlight.copy(alpha = patchAlpha)
        else SimulationColors.brickBreakerShadow.copy(alpha = patchAlpha),
        Offset(nx, ny), Size(nw, nh)
      )
    }
  }

  // Top border: 1px mortar line
  drawRect(
    SimulationColors.mortarBeige.copy(alpha = 0.85f),
    origin, Size(w, 1f)
  )
  // Mortar groove after row 1 (between row 1 and row 2)
  drawHGroove(origin.x, origin.y + halfH - 1f, w)
  // Bottom border: 1px mortar line
  drawRect(
    SimulationColors.mortarBeige.copy(alpha = 0.85f),
    Offset(origin.x, origin.y + h - 1f), Size(w, 1f)
  )

  // Vertical grooves between bricks, offset between the two rows
  val colW = w / 3f
  // Left vertical edge groove
  if (showLeftBorder) drawVGroove(origin.x, origin.y, h)
  // Upper row groove at one third, lower row groove at two thirds
  drawVGroove(origin.x + colW, origin.y, halfH)
  drawVGroove(origin.x + w * (2f / 3f), origin.y + halfH, halfH)
  // Right vertical edge groove
  if (showRightBorder) drawVGroove(origin.x + w - 3f, origin.y, h)
}

private fun DrawScope.drawArrow(
  start: Offset,
  end: Offset,
  color: Color,
  strokeWidth: Float,
) {
  val delta = end - start
  val distance = delta.getDistance()
  // A zero-length arrow has no direction, and normalizing it below would divide by zero, so
  // nothing is drawn.
  if (distance <= 0.001f) return

  val head = delta / distance
  // This is the unit direction turned 90 degrees and is used to spread the head's base corners.
  val side = Offset(-head.y, head.x)
  val headLength = strokeWidth * 2.6f
  val headWidth = strokeWidth * 1.5f

  // The shaft stops at the base of the head so its stroke cannot poke past the tip. With
  // strokeWidth 4, the head is 10.4 long and 12 wide (6 on each side).
  val lineEnd = end - head * headLength
  drawLine(color, start, lineEnd, strokeWidth)

  val p1 = lineEnd + side * headWidth
  val p2 = lineEnd - side * headWidth
  val arrowPath = Path().apply {
    moveTo(end.x, end.y)
    lineTo(p1.x, p1.y)
    lineTo(p2.x, p2.y)
    close()
  }
  drawPath(arrowPath, color)
}
