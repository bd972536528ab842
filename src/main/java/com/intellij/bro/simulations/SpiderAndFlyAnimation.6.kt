package com.intellij.bro.simulations

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform
import com.intellij.bro.utils.SimulationColors
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

private fun DrawScope.drawSpider(
  cx: Float,
  cy: Float,
  angle: Float,
  legs: Array<Leg>,
  pedipalpPhase: Float,
) {
  // angle is in degrees: converted here for cos/sin, while rotate below takes it unconverted.
  val bodyAngleRad = angle * PI.toFloat() / 180f
  val darkBrown = SimulationColors.spiderBodyDark
  val midBrown = SimulationColors.spiderBodyLight

  // Draw legs first (behind body)
  for (leg in legs) {
    val ha = leg.restAngleDeg * PI.toFloat() / 180f
    // Hips sit 24 units from the centre, half the 48-wide cephalothorax, turned with the body.
    val hipX = cx + cos(bodyAngleRad + ha) * 24f
    val hipY = cy + sin(bodyAngleRad + ha) * 24f
    val hip = Offset(hipX, hipY)
    val foot = renderedFootPosition(leg)

    val fwd = forwardVector(bodyAngleRad)
    val side = sideVector(fwd, bodySideSign(leg))
    // Mostly sideways with a per-leg forward lean; this steers which way the knee bends between
    // hip and foot.
    val kneePreference = normalize(
      side.x * 0.95f + fwd.x * kneeForwardBias(leg.legIdx),
      side.y * 0.95f + fwd.y * kneeForwardBias(leg.legIdx)
    )
    val knee = solveIK(hip, foot, leg.femurLen, leg.tibiaLen, kneePreference)

    drawLine(midBrown, hip, knee, strokeWidth = 6f * 0.90f,
      cap = StrokeCap.Round)
    drawLine(midBrown, knee, foot, strokeWidth = 5f * 0.90f,
      cap = StrokeCap.Round)
    drawCircle(darkBrown, radius = 7.5f * 0.88f, center = knee)
  }

  // Draw body with rotation
  withTransform({
    // Translate before rotate so the body is drawn in local coordinates with +x as forward, where
    // the head sits at x = 39.
    translate(cx, cy)
    rotate(angle, Offset.Zero)
  }) {
    // Abdomen
    val abdSize = Size(60f * 1.10f, 75f * 1.12f)
    // Shifted 54 units back so the abdomen trails behind the cephalothorax.
    drawOval(
      darkBrown,
      topLeft = Offset(-abdSize.width / 2f - 54f, -abdSize.height / 2f),
      size = abdSize,
    )
    drawOval(
      midBrown.copy(alpha = 0.6f),
      topLeft = Offset(-abdSize.width / 2f - 54f + 9f, -abdSize.height / 2f + 15f),
      size = Size(abdSize.width - 18f, abdSize.height - 30f)
    )

    // Cephalothorax
    val ctSize = Size(48f, 54f)
    drawOval(midBrown, topLeft = Offset(-ctSize.width / 2f, -ctSize.height / 2f), size = ctSize)

    // Head
    drawCircle(midBrown, radius = 17f, center = Offset(39f, 0f))

    // Pedipalps / fangs
    val fangAngle = sin(pedipalpPhase) * 4f
    // side -1 and 1 mirror each fang across the body axis.
    for (side in listOf(-1f, 1f)) {
      val dx1 = fangAngle * 0.2f
      val dy1 = side * (9f + fangAngle * 0.15f)
      val fp1 = Offset(44f, side * 6f)
      val fp2 = Offset(49f + dx1, dy1)
      val fp3 = Offset(53f + fangAngle * 0.35f, side * (5f + fangAngle * 0.05f) + 10f * side)
      drawLine(darkBrown, fp1, fp2, strokeWidth = 5f * 0.72f, cap = StrokeCap.Round)
      drawLine(darkBrown, fp2, fp3, strokeWidth = 2.6f, cap = StrokeCap.Round)
    }
  }
}
