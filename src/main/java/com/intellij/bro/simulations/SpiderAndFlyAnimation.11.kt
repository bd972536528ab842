package com.intellij.bro.simulations

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.unit.IntSize

// Re-scale the simulation to a new canvas size without resetting it.
private fun stretchWeb(
  legs: Array<Leg>,
  strands: MutableState<List<Strand>>,
  rings: MutableState<List<RingLayer>>,
  webNodes: MutableState<List<WebNode>>,
  legAnchors: MutableState<List<LegAnchor>>,
  anchorGrid: MutableState<AnchorGrid>,
  spiderX: MutableFloatState,
  spiderY: MutableFloatState,
  targetX: MutableFloatState,
  targetY: MutableFloatState,
  catchX: MutableFloatState,
  catchY: MutableFloatState,
  prevSpiderX: MutableFloatState,
  prevSpiderY: MutableFloatState,
  spiderAngle: MutableFloatState,
  prevSpiderAngle: MutableFloatState,
  w: MutableFloatState,
  lastW: MutableFloatState,
  h: MutableFloatState,
  lastH: MutableFloatState,
  sx: Float, sy: Float,
) {
  // Strands are replaced with new scaled copies rather than edited in place. With sx = 2, sy = 0.5
  // an end at (100, 40) becomes (200, 20).
  strands.value = strands.value.map { i ->
    Strand(
      Offset(i.p0.x * sx, i.p0.y * sy), Offset(i.p1.x * sx, i.p1.y * sy)
    )
  }
  rings.value = rings.value.map { r ->
    RingLayer(r.pts.map { Offset(it.x * sx, it.y * sy) }.toMutableList())
  }
  // Nodes and anchors are scaled in place, so their lists keep the same objects.
  webNodes.value.forEach {
    it.x *= sx
    it.y *= sy
  }
  // Anchors must be scaled before the grid below is rebuilt from them.
  legAnchors.value.forEach {
    it.x *= sx
    it.y *= sy
  }
  anchorGrid.value = AnchorGrid(legAnchors.value)  // rebuild with scaled anchors
  spiderX.floatValue *= sx
  spiderY.floatValue *= sy
  targetX.floatValue *= sx
  targetY.floatValue *= sy
  catchX.floatValue *= sx
  catchY.floatValue *= sy
  for (i in legs.indices) {
    legs[i].anchorX *= sx; legs[i].anchorY *= sy
    legs[i].swingStartX *= sx; legs[i].swingStartY *= sy
    legs[i].swingEndX *= sx; legs[i].swingEndY *= sy
  }
  // Previous-frame values are set to the scaled current ones, so the next frame sees no position
  // or angle change caused by the rescale.
  prevSpiderX.floatValue = spiderX.floatValue
  prevSpiderY.floatValue = spiderY.floatValue
  prevSpiderAngle.floatValue = spiderAngle.floatValue
  // Records the size the scaled state now matches.
  lastW.floatValue = w.floatValue
  lastH.floatValue = h.floatValue
}

private fun onCanvasSizeChanged(w: MutableFloatState, h: MutableFloatState, size: IntSize) {
  w.floatValue = size.width.toFloat()
  h.floatValue = size.height.toFloat()
}

// Track mouse position on every pointer event
private fun AwaitPointerEventScope.onPointerMove(mouseX: MutableFloatState, mouseY: MutableFloatState, mouseOnCanvas: MutableState<Boolean>, e: PointerEvent) {
  // Only the first pointer change is tracked. An event with no changes leaves the mouse state
  // untouched.
  e.changes.firstOrNull()?.let { change ->
    mouseX.floatValue = change.position.x
    mouseY.floatValue = change.position.y
    mouseOnCanvas.value = true
  }
}

private fun AwaitPointerEventScope.onPointerExit(mouseOnCanvas: MutableState<Boolean>, e: PointerEvent) {
  // The mouse coordinates keep their last value.
  mouseOnCanvas.value = false
}

private fun DrawScope.drawCanvas(
  debrisList: SnapshotStateList<Debris>,
  legs: Array<Leg>,
  strands: MutableState<List<Strand>>,
  rings: MutableState<List<RingLayer>>,
  phase: MutableState<SpiderPhase>,
  catchX: MutableFloatState,
  catchY: MutableFloatState,
  cocoonProgress: MutableFloatState,
  phaseTimer: MutableFloatState,
  mouseX: MutableFloatState,
  mouseY: MutableFloatState,
  flyAlpha: MutableFloatState,
  wingPhase: MutableFloatState,
  webNodes: MutableState<List<WebNode>>,
  spiderX: MutableFloatState,
  spiderY: MutableFloatState,
  spiderAngle: MutableFloatState,
  pedipalpPhase: MutableFloatState,
) {
  // Draw order puts the web at the bottom and the spider on top.
  if (strands.value.isNotEmpty()) drawWeb(strands.value, rings.value)
  // While catching or eating, a cocoon at the catch point replaces the fly at the mouse.
  if (phase.value == SpiderPhase.CATCHING || phase.value == SpiderPhase.EATING)
    drawCocoon(catchX.floatValue, catchY.floatValue, cocoonProgress.floatValue, phaseTimer.floatValue, debrisList, phase.value)
  else drawFly(mouseX.floatValue, mouseY.floatValue, flyAlpha.floatValue, wingPhase.floatValue)
  if (webNodes.value.isNotEmpty())
    drawSpider(spiderX.floatValue, spiderY.floatValue, spiderAngle.floatValue, legs, pedipalpPhase.floatValue)
}
