package com.intellij.bro.simulations

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.intellij.bro.BroBundle
import com.intellij.bro.utils.SimulationColors
import com.intellij.bro.utils.Texts
import com.intellij.bro.utils.drawTimerBar
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

// Draws the game scene: juice, sliced halves, fruits and bombs, bomb explosions,
// swipe trail, HUD and the end-of-game overlay.
private fun DrawScope.drawFruitNinjaScene(
  juiceParticles: SnapshotStateList<JuiceParticle>,
  sliceHalves: SnapshotStateList<SliceHalf>,
  gameObjs: SnapshotStateList<GameObj>,
  bombExplosions: SnapshotStateList<BombExplosion>,
  textMeasurer: TextMeasurer,
  bombOverlayAlpha: MutableFloatState,
  emojiTextCache: HashMap<String, TextLayoutResult>,
  swipeT: MutableFloatState,
  sliceLineAge: MutableFloatState,
  arcAngStart: MutableFloatState,
  arcAngEnd: MutableFloatState,
  arcCx: MutableFloatState,
  arcR: MutableFloatState,
  arcCy: MutableFloatState,
  missedFruits: MutableIntState,
  w: MutableFloatState,
  phase: MutableState<FnPhase>,
  gameTimeLeft: MutableState<Float>,
  h: MutableFloatState,
  score: MutableIntState,
) {
  // ── Bomb hit flash ────────────────────────────────────────────────────────
  if (bombOverlayAlpha.value > 0f) {
    // At full overlay alpha the red flash is 35 % opaque.
    drawRect(Color.Red.copy(alpha = bombOverlayAlpha.value * 0.35f))
  }

  // ── Juice particles ───────────────────────────────────────────────────────
  for (p in juiceParticles) {
    val alpha = (1f - p.age / p.lifetime).coerceIn(0f, 1f)
    drawCircle(p.color.copy(alpha = alpha * 0.55f), p.glowR, Offset(p.x, p.y))
    drawCircle(p.color.copy(alpha = alpha), p.coreR, Offset(p.x, p.y))
  }

  // ── Slice halves ──────────────────────────────────────────────────────────

  for (half in sliceHalves) {
    // All offsets inside are in unrotated coordinates, and the rotation pivots on the half's
    // centre.
    rotate(half.rotation, pivot = Offset(half.x, half.y)) {
      // Clamping keeps halves past their lifetime at zero alpha instead of negative.
      val alpha = (1f - half.age / half.lifetime).coerceIn(0f, 1f)
      val r = half.radius

      // ── Flesh & internals ─────────────────────────────────────────────────
      val cutRect = Rect(Offset(half.x - r, half.y - r), Size(r * 2f, r * 2f))
      val cutPath = Path().apply {
        // forceMoveTo starts a fresh subpath at the arc start. close() then adds the chord back,
        // so the filled shape is a circular segment.
        arcTo(cutRect, half.startAngle, half.sweepAngle, forceMoveTo = true)
        close()
      }

      // 1. Base flesh colour
      drawPath(cutPath, half.skinColor.copy(alpha = alpha * 0.55f))

      // 2. Radial membrane lines from the centre
      val membraneColor = half.skinColor.copy(alpha = alpha * 0.20f)
      // Fibres end at 90 % of the radius, inside the skin stroke.
      for (angle in half.pulp.fiberAngles) {
        drawLine(
          color = membraneColor,
          start = Offset(half.x, half.y),
          end = Offset(half.x + cos(angle) * r * 0.90f, half.y + sin(angle) * r * 0.90f),
          strokeWidth = r * 0.022f,
        )
      }

      // 3. Lighter inner flesh area
      val pithOuterR = r * 0.78f
      val pithOuterRect = Rect(Offset(half.x - pithOuterR, half.y - pithOuterR), Size(pithOuterR * 2f, pithOuterR * 2f))
      val pithOuterPath = Path().apply {
        arcTo(pithOuterRect, half.startAngle, half.sweepAngle, forceMoveTo = true)
        close()
      }
      drawPath(pithOuterPath, Color.White.copy(alpha = alpha * 0.13f))

      // 4. Slightly brighter core at the centre
      val coreR = r * 0.38f
      val coreRect = Rect(Offset(half.x - coreR, half.y - coreR), Size(coreR * 2f, coreR * 2f))
      val corePath = Path().apply {
        arcTo(coreRect, half.startAngle, half.sweepAngle, forceMoveTo = true)
        close()
      }
      drawPath(corePath, Color.White.copy(alpha = alpha * 0.20f))

      // 5. Pulp cells — each with a translucent whitish sac behind the darker juice body
      for ((angle, dist, sizeFrac) in half.pulp.cells) {
        val cx = half.x + cos(angle) * r * dist
        val cy = half.y + sin(angle) * r * dist
        val cr = r * sizeFrac
        // Faint sac (membrane bag around each cell)
        drawCircle(
          Color.White.copy(alpha = alpha * 0.20f),
          radius = cr * 1.90f,
          center = Offset(cx, cy),
        )
        // Pulp body tinted with the skin colour
        drawCircle(
          half.skinColor.copy(alpha = alpha * 0.38f),
          radius = cr,
          center = Offset(cx, cy),
        )
      }

      // 6. Seeds — dark ovals, each rotated by its own spin
      for ((angle, dist, spin) in half.pulp.seeds) {
        val sx = half.x + cos(angle) * r * dist
        val sy = half.y + sin(angle) * r * dist
        val sr = r * 0.055f
        // rotate takes degrees, so spin is a degree value.
        rotate(spin, pivot = Offset(sx, sy)) {
          // Dark husk
          drawOval(
            Color(0xFF3D2B1F).copy(alpha = alpha * 0.80f),
            topLeft = Offset(sx - sr, sy - sr * 1.65f),
            size = Size(sr * 2f, sr * 3.3f),
          )
          // Light tip highlight
          drawOval(
            Color(0xFFFFF8DC).copy(alpha = alpha * 0.55f),
            topLeft = Offset(sx - sr * 0.55f, sy - sr * 1.25f),
            size = Size(sr * 0.9f, sr * 1.1f),
          )
        }
      }

      // 7. Cut-face ridge along the straight cut edge
      val chordStartRad = half.startAngle * PI.toFloat() / 180f
      val chordEndRad = (half.startAngle + half.sweepAngle) * PI.toFloat() / 180f
      drawLine(
        color = Color.White.copy(alpha = alpha * 0.32f),
        start = Offset(half.x + cos(chordStartRad) * r, half.y + sin(chordStartRad) * r),
        end = Offset(half.x + cos(chordEndRad) * r, half.y + sin(chordEndRad) * r),
        strokeWidth = r * 0.038f,
      )

      // ── Skin arc (outer curved edge) ─────────────────────────────────────
      val skinStroke = (r * 0.13f).coerceIn(4f, 14f)
      drawArc(
        half.skinColor.copy(alpha = alpha),
        startAngle = half.startAngle,
        sweepAngle = half.sweepAngle,
        useCenter = false,
        topLeft = Offset(half.x - r, half.y - r),
        size = Size(r * 2f, r * 2f),
        style = Stroke(skinStroke),
      )

      // Soft specular highlight
      val hlAngle = (half.startAngle + half.sweepAngle * 0.3f) * PI.toFloat() / 180f
      val hlX = half.x + cos(hlAngle) * r * 0.5f
      val hlY = half.y + sin(hlAngle) * r * 0.5f
      drawCircle(Color.White.copy(alpha = alpha * 0.38f), radius = r * 0.20f, center = Offset(hlX, hlY))
    }
  }

  // ── Game objects (fruits & bombs) ─────────────────────────────────────────
  for (obj in gameObjs) {
    // Dead objects are skipped entirely.
    if (!obj.alive) continue
    val label = obj.fruitDef?.emoji ?: "💣"
    // Each label is measured only once. All bombs share the one "💣" entry.
    val layout = emojiTextCache.getOrPut(label) {
      textMeasurer.measure(label, TextStyle(fontSize = 96.sp))
    }
    // Scale the measured emoji so its width becomes radius × 1.8
    val desiredSize = obj.radius * 1.8f
    // The emoji is measured at 96 sp and then scaled down. The width is floored at 1 so an empty
    // layout can't divide by zero. For example, radius 40 gives 72 px; a 144 px wide layout then
    // scales by 0.5.
    val emojiScale = desiredSize / layout.size.width.coerceAtLeast(1)
    rotate(obj.rotation, pivot = Offset(obj.x, obj.y)) {
      // The text is centred on (obj.x, obj.y) before scaling, and scaling pivots on that same
      // point, so the emoji stays centred at any scale.
      scale(emojiScale, pivot = Offset(obj.x, obj.y)) {
        drawText(
          layout,
          topLeft = Offset(
            obj.x - layout.size.width / 2f,
            obj.y - layout.size.height / 2f,
          ),
        )
      }
    }
  }

  // ── Bomb explosions ───────────────────────────────────────────────────────
  for (e in bombExplosions) {
    val progress = e.age / e.lifetime
    val alpha = (1f - progress).coerceIn(0f, 1f)
    // For example, progress 0.5 gives rings of 70 and 40 px.
    val ring1R = 30f + progress * 80f
    val ring2R = 15f + progress * 50f

    drawCircle(SimulationColors.bombExplosionOrange.copy(alpha = alpha * 0.5f), radius = ring1R, center = Offset(e.cx, e.cy))
    drawCircle(Color.Yellow.copy(alpha = alpha * 0.4f), radius = ring2R, center = Offset(e.cx, e.cy))

    for (d in e.debris) {
      val da = (1f - d.age / d.lifetime).coerceIn(0f, 1f)
      drawCircle(d.color.copy(alpha = da), radius = 4f, center = Offset(d.x, d.y))
    }
  }

  // ── Swipe trail ───────────────────────────────────────────────────────────
  // The head follows swipeT; the tail starts following once the line is older than 0.1 s.
  run {
    val headT = swipeT.value.coerceIn(0f, 1f)
    // The tail stays at 0 until the line is 0.1 s old, then reaches 1 after another 0.28 s. For
    // example, an age of 0.24 s gives (0.24 − 0.1) / 0.28 = 0.5.
    val tailT = maxOf(0f, (sliceLineAge.value - 0.1f) / 0.28f).coerceIn(0f, 1f)
    // Once the tail catches the head, the trail is gone and nothing is drawn.
    if (tailT < headT) {
      val N = 48
      // The trail fades as the gap between head and tail shrinks.
      val segAlpha = (headT - tailT).coerceIn(0f, 1f)
      // The range is inclusive, so 49 dots are drawn and both the head and the tail get one.
      for (i in 0..N) {
        val t = tailT + (headT - tailT) * (i.toFloat() / N)
        // The arc angles are fed straight to cos/sin, so they are in radians. The slice-half
        // angles are in degrees.
        val angle = arcAngStart.value + (arcAngEnd.value - arcAngStart.value) * t
        val px = arcCx.value + arcR.value * cos(angle)
        val py = arcCy.value + arcR.value * sin(angle)
        // Taper: widest at t=0.2
        val taperFrac = if (t < 0.2f) t / 0.2f else (1f - t) / 0.8f
        val strokeR = 1.5f + 9.5f * taperFrac.coerceIn(0f, 1f)
        // The circles are drawn widest first: dark halo, then soft glow, then bright core.
        drawCircle(Color.DarkGray.copy(alpha = segAlpha * 0.50f), radius = strokeR * 2.6f, center = Offset(px, py))
        drawCircle(Color.White.copy(alpha = segAlpha * 0.22f), radius = strokeR * 2.2f, center = Offset(px, py))
        drawCircle(Color.White.copy(alpha = segAlpha * 0.85f), radius = strokeR, center = Offset(px, py))
      }
    }
  }

  // ── HUD: lives ────────────────────────────────────────────────────────────
  val hudPadX = 10f
  val hudPadY = 10f
  val hudH = 28f

  // For example, one miss draws 🖤❤️❤️.
  val livesRemaining = (3 - missedFruits.value).coerceAtLeast(0)
  val livesStr = "🖤".repeat(missedFruits.value) + "❤️".repeat(livesRemaining)
  val livesLayout = textMeasurer.measure(livesStr, TextStyle(color = Color.White, fontSize = 13.sp))
  val livesW = livesLayout.size.width + 16f
  // The pill is vertically centred in a 28 px HUD row, and its right side stays near hudPadX from
  // the canvas edge.
  with(Texts) { drawTextWithBackground(livesLayout, Offset(w.value - hudPadX - livesW + 8f, hudPadY + (hudH - livesLayout.size.height) / 2f), 8f, (hudH - livesLayout.size.height) / 2f) }

  // ── Timer bar ─────────────────────────────────────────────────────────────
  if (phase.value == FnPhase.PLAYING) {
    // The full bar is 60 s, so 30 s left gives 0.5.
    val timerFrac = (gameTimeLeft.value / 60f).coerceIn(0f, 1f)
    drawTimerBar(timerFrac, w.value, h.value)
  }

  // ── Win / Lose overlay ────────────────────────────────────────────────────
  if (phase.value != FnPhase.PLAYING) {
    val isWin = phase.value == FnPhase.WIN
    // A loss with fewer than 3 misses can only come from a bomb. A loss from misses gets no tint.
    val bombDeath = phase.value == FnPhase.LOSE && missedFruits.value < 3
    val overlayColor = if (isWin) SimulationColors.winGreen else SimulationColors.loseRed

    if (isWin || bombDeath) {
      drawRect(overlayColor.copy(alpha = 0.18f))
    }

    val (title, reason) = if (isWin) {
      BroBundle.message("fruit.ninja.win.title") to BroBundle.message("fruit.ninja.win.reason", score.value)
    } else {
      BroBundle.message("fruit.ninja.lose.title") to
        if (missedFruits.value >= 3) BroBundle.message("fruit.ninja.lose.missed")
        else BroBundle.message("fruit.ninja.lose.bomb")
    }

    val titleLayout = textMeasurer.measure(title, TextStyle(color = overlayColor, fontSize = 36.sp, fontWeight = FontWeight.Bold))
    val reasonLayout = textMeasurer.measure(reason, TextStyle(color = Color.White.copy(alpha = 0.85f), fontSize = 18.sp))

    val titleX = (w.value - titleLayout.size.width) / 2f
    val titleY = h.value / 2f - titleLayout.size.height - 8f
    val reasonX = (w.value - reasonLayout.size.width) / 2f
    val reasonY = h.value / 2f + 8f

    // Background card
    drawRoundRect(
      Color.Black.copy(alpha = 0.5f),
      topLeft = Offset(reasonX - 20f, reasonY - 12f),
      size = Size(reasonLayout.size.width + 40f, reasonLayout.size.height + 40f),
      cornerRadius = CornerRadius(16f),
    )
    drawText(reasonLayout, topLeft = Offset(reasonX, reasonY))
  }
}
