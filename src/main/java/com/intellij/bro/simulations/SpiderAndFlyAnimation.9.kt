package com.intellij.bro.simulations

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.tooling.preview.Preview

/**
 * Lets the IDE preview tooling render the animation with its default arguments.
 */
@Preview
@Composable
private fun SpiderAndFlyAnimationPreview() {
  SpiderAndFlyAnimation()
}

// Read and write helpers for the animation's state values.
private fun readCurrentPlaybackSpeed(currentPlaybackSpeed: State<Float>): Float = currentPlaybackSpeed.value
/**
 * The held callback may be null, so callers must check it before invoking it.
 */
private fun readCurrentOnCycleComplete(currentOnCycleComplete: State<(() -> Unit)?>): (() -> Unit)? = currentOnCycleComplete.value
/**
 * These helpers use floatValue, which reads and writes the Float without boxing it. When a read
 * happens during composition or drawing, Compose records it, so a later write schedules
 * recomposition or a redraw.
 */
private fun readW(w: MutableFloatState): Float = w.floatValue
private fun writeW(w: MutableFloatState, value: Float) {
  w.floatValue = value
}

private fun readH(h: MutableFloatState): Float = h.floatValue
private fun writeH(h: MutableFloatState, value: Float) {
  h.floatValue = value
}

/**
 * A write here replaces the whole list reference. Changing the contents of the list already held
 * does not count as a state write, so it does not notify readers. Build a new list and pass it in
 * instead.
 */
private fun readStrands(strands: MutableState<List<Strand>>): List<Strand> = strands.value
private fun writeStrands(strands: MutableState<List<Strand>>, list: List<Strand>) {
  strands.value = list
}

private fun readRings(rings: MutableState<List<RingLayer>>): List<RingLayer> = rings.value
private fun writeRings(rings: MutableState<List<RingLayer>>, list: List<RingLayer>) {
  rings.value = list
}

private fun readWebNodes(webNodes: MutableState<List<WebNode>>): List<WebNode> = webNodes.value
private fun writeWebNodes(webNodes: MutableState<List<WebNode>>, list: List<WebNode>) {
  webNodes.value = list
}

private fun readLegAnchors(legAnchors: MutableState<List<LegAnchor>>): List<LegAnchor> = legAnchors.value
private fun writeLegAnchors(legAnchors: MutableState<List<LegAnchor>>, list: List<LegAnchor>) {
  legAnchors.value = list
}

/**
 * As with the list helpers, only assigning a new AnchorGrid is seen as a state change.
 */
private fun readAnchorGrid(anchorGrid: MutableState<AnchorGrid>): AnchorGrid = anchorGrid.value
private fun writeAnchorGrid(anchorGrid: MutableState<AnchorGrid>, grid: AnchorGrid) {
  anchorGrid.value = grid
}

/**
 * Writing the phase is a state write like any other, so readers observing it get updated on the
 * next frame or recomposition.
 */
private fun readPhase(phase: MutableState<SpiderPhase>): SpiderPhase = phase.value
private fun writePhase(phase: MutableState<SpiderPhase>, value: SpiderPhase) {
  phase.value = value
}

private fun readSpiderX(spiderX: MutableFloatState): Float = spiderX.floatValue
private fun writeSpiderX(spiderX: MutableFloatState, value: Float) {
  spiderX.floatValue = value
}

private fun readSpiderY(spiderY: MutableFloatState): Float = spiderY.floatValue
private fun writeSpiderY(spiderY: MutableFloatState, value: Float) {
  spiderY.floatValue = value
}

private fun readSpiderAngle(spiderAngle: MutableFloatState): Float = spiderAngle.floatValue
private fun writeSpiderAngle(spiderAngle: MutableFloatState, value: Float) {
  spiderAngle.floatValue = value
}

private fun readTargetX(targetX: MutableFloatState): Float = targetX.floatValue
private fun writeTargetX(targetX: MutableFloatState, value: Float) {
  targetX.floatValue = value
}

private fun readTargetY(targetY: MutableFloatState): Float = targetY.floatValue
private fun writeTargetY(targetY: MutableFloatState, value: Float) {
  targetY.floatValue = value
}

private fun readIdleTimer(idleTimer: MutableFloatState): Float = idleTimer.floatValue
private fun writeIdleTimer(idleTimer: MutableFloatState, value: Float) {
  idleTimer.floatValue = value
}

private fun readCatchTimer(catchTimer: MutableFloatState): Float = catchTimer.floatValue
private fun writeCatchTimer(catchTimer: MutableFloatState, value: Float) {
  catchTimer.floatValue = value
}

private fun readPhaseTimer(phaseTimer: MutableFloatState): Float = phaseTimer.floatValue
private fun writePhaseTimer(phaseTimer: MutableFloatState, value: Float) {
  phaseTimer.floatValue = value
}

private fun readCocoonProgress(cocoonProgress: MutableFloatState): Float = cocoonProgress.floatValue
private fun writeCocoonProgress(cocoonProgress: MutableFloatState, value: Float) {
  cocoonProgress.floatValue = value
}

private fun readFlyAlpha(flyAlpha: MutableFloatState): Float = flyAlpha.floatValue
private fun writeFlyAlpha(flyAlpha: MutableFloatState, value: Float) {
  flyAlpha.floatValue = value
}

private fun readSpeedRamp(speedRamp: MutableFloatState): Float = speedRamp.floatValue
private fun writeSpeedRamp(speedRamp: MutableFloatState, value: Float) {
  speedRamp.floatValue = value
}

private fun readCatchX(catchX: MutableFloatState): Float = catchX.floatValue
private fun writeCatchX(catchX: MutableFloatState, value: Float) {
  catchX.floatValue = value
}

private fun readCatchY(catchY: MutableFloatState): Float = catchY.floatValue
private fun writeCatchY(catchY: MutableFloatState, value: Float) {
  catchY.floatValue = value
}

private fun readDebrisTimer(debrisTimer: MutableFloatState): Float = debrisTimer.floatValue
private fun writeDebrisTimer(debrisTimer: MutableFloatState, value: Float) {
  debrisTimer.floatValue = value
}

private fun readWingPhase(wingPhase: MutableFloatState): Float = wingPhase.floatValue
private fun writeWingPhase(wingPhase: MutableFloatState, value: Float) {
  wingPhase.floatValue = value
}

private fun readPedipalpPhase(pedipalpPhase: MutableFloatState): Float = pedipalpPhase.floatValue
private fun writePedipalpPhase(pedipalpPhase: MutableFloatState, value: Float) {
  pedipalpPhase.floatValue = value
}

private fun readMouseX(mouseX: MutableFloatState): Float = mouseX.floatValue
private fun writeMouseX(mouseX: MutableFloatState, value: Float) {
  mouseX.floatValue = value
}

private fun readMouseY(mouseY: MutableFloatState): Float = mouseY.floatValue
private fun writeMouseY(mouseY: MutableFloatState, value: Float) {
  mouseY.floatValue = value
}

/**
 * This is a plain MutableState rather than a float state, so the Boolean is boxed on each read and
 * write.
 */
private fun readMouseOnCanvas(mouseOnCanvas: MutableState<Boolean>): Boolean = mouseOnCanvas.value
private fun writeMouseOnCanvas(mouseOnCanvas: MutableState<Boolean>, value: Boolean) {
  mouseOnCanvas.value = value
}

private fun readLastW(lastW: MutableFloatState): Float = lastW.floatValue
