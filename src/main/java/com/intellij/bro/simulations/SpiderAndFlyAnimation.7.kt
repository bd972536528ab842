package com.intellij.bro.simulations

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import com.intellij.bro.utils.SimulationColors
import kotlin.math.abs
import kotlin.math.sin
import kotlin.ranges.coerceIn

// This file holds part of the spider-and-fly animation: the drawing helpers for the fly
// and for the cocoon, silk and debris around a caught fly.

// ──────────────────────────────────────────────────────────────────────────────
// Fly + cocoon
// ──────────────────────────────────────────────────────────────────────────────

private fun DrawScope.drawFly(x: Float, y: Float, alpha: Float, wingPhase: Float) {
  if (alpha <= 0.01f) return
  // Wing opacity pulses between 0.3 and 0.7 of alpha.
  val wingOpacity = (0.3f + 0.4f * abs(sin(wingPhase))) * alpha
  val wingColor = SimulationColors.flyWingGray.copy(alpha = wingOpacity)
  drawOval(color = wingColor, topLeft = Offset(x - 24f, y - 27f), size = Size(42f, 24f))
  drawOval(color = wingColor, topLeft = Offset(x - 18f, y + 3f), size = Size(42f, 24f))
  val wingColorDim = SimulationColors.flyWingGray.copy(alpha = wingOpacity * 0.7f)
  drawOval(color = wingColorDim, topLeft = Offset(x - 18f, y - 21f), size = Size(30f, 18f))
  drawOval(color = wingColorDim, topLeft = Offset(x - 15f, y + 3f), size = Size(30f, 18f))

  val bodyColor = SimulationColors.flyThoraxGray.copy(alpha = alpha)
  drawOval(color = bodyColor, topLeft = Offset(x - 12f, y - 7.5f), size = Size(24f, 15f))
  val headColor = SimulationColors.flyAbdomenDark.copy(alpha = alpha)
  drawCircle(color = headColor, radius = 9f, center = Offset(x + 12f, y))

  val eyeColor = SimulationColors.flyEyeRed.copy(alpha = alpha * 0.8f)
  drawCircle(color = eyeColor, radius = 3.6f, center = Offset(x + 13.5f, y - 3f))
  drawCircle(color = eyeColor, radius = 3.6f, center = Offset(x + 15f, y + 3f))

  val legColor = SimulationColors.flyLegGray.copy(alpha = alpha * 0.7f)
  for (off in listOf(-4.5f, 0f, 4.5f)) {
    drawLine(color = legColor, start = Offset(x - 3f, y + off), end = Offset(x - 21f, y + off + 15f), strokeWidth = 2.4f)
    drawLine(color = legColor, start = Offset(x + 3f, y + off), end = Offset(x + 21f, y + off + 15f), strokeWidth = 2.4f)
  }
}

private fun DrawScope.drawCocoon(
  catchX: Float,
  catchY: Float,
  cocoonProgress: Float,
  phaseTimer: Float,
  debrisList: List<Debris>,
  phase: SpiderPhase,
) {
  // Nothing is drawn outside the catching and eating phases.
  if (phase != SpiderPhase.CATCHING && phase != SpiderPhase.EATING) return

  val isEating = phase == SpiderPhase.EATING
  // Eating shrinks the cocoon over 3 units of phaseTimer to 65% of its size. For example,
  // phaseTimer 1.5 gives eatProgress 0.5 and shrink 0.825.
  val eatProgress = if (isEating) (phaseTimer / 3f).coerceIn(0f, 1f) else 0f
  val shrink = if (isEating) 1f - eatProgress * 0.35f else 1f

  // The caught fly's wings are gone by cocoonProgress 0.5. At 0.25, wingFade is 0.5 and the drawn
  // alpha is 0.25.
  val wingFade = (1f - cocoonProgress * 2f).coerceIn(0f, 1f)
  if (wingFade > 0f) {
    val wc = Color(0.7f, 0.85f, 1f, wingFade * 0.5f)
    drawOval(color = wc, topLeft = Offset(catchX - 24f, catchY - 27f), size = Size(42f, 24f))
    drawOval(color = wc, topLeft = Offset(catchX - 18f, catchY + 3f), size = Size(42f, 24f))
  }

  // At full progress the cocoon is 33 by 30 before shrinking, growing from the fly body's 24 by
  // 15.
  val bw = (24f + 9f * cocoonProgress) * shrink
  val bh = (15f + 15f * cocoonProgress) * shrink
  val cocoonColor = Color(0.88f, 0.82f, 0.72f, 0.92f)
  drawOval(color = cocoonColor, topLeft = Offset(catchX - bw / 2f, catchY - bh / 2f), size = Size(bw, bh))

  val silkColor = Color(0.92f, 0.88f, 0.82f, 0.8f)
  for (i in 0 until 6) {
    val threshold = i / 6f
    // Strand i appears once cocoonProgress reaches i/6. At progress 0 one strand still shows, and
    // at 5/6 all six show.
    if (cocoonProgress < threshold) continue
    val startAngle = i * 30f - 90f
    drawArc(
      color = silkColor,
      startAngle = startAngle,
      sweepAngle = 180f,
      useCenter = false,
      topLeft = Offset(catchX - bw / 2f - 6f, catchY - bh / 2f - 6f),
      size = Size(bw + 12f, bh + 12f),
      style = Stroke(width = 1.2f),
    )
  }

  for (d in debrisList) {
    // Debris fades linearly and disappears once its age reaches 2.5.
    val da = (1f - d.age / 2.5f).coerceIn(0f, 1f)
    if (da > 0f) {
      val debrisColor = Color(0.6f, 0.4f, 0.2f, da * 0.9f)
      drawCircle(color = debrisColor, radius = 6f, center = Offset(d.x, d.y))
    }
  }
}
