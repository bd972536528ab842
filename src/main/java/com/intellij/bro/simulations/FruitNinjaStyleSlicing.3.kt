package com.intellij.bro.simulations

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.tooling.preview.Preview

@Preview
@Composable
private fun FruitNinjaStyleSlicingPreview() {
    // This call passes no arguments, so it compiles only while every parameter of
    // FruitNinjaStyleSlicing has a default.
    FruitNinjaStyleSlicing()
}

// Readers and writers for the state that FruitNinjaStyleSlicing holds by delegation.

private fun getCurrentPlaybackSpeed(currentPlaybackSpeedDelegate: State<Float>): Float {
    // State is read-only, so playback speed has no setter here. Reading it inside composition or a
    // draw scope subscribes that scope to later changes.
    return currentPlaybackSpeedDelegate.value
}

/**
 * Null means no cycle-complete callback is set, so callers must check before invoking it.
 */
private fun getCurrentOnCycleComplete(currentOnCycleCompleteDelegate: State<(() -> Unit)?>): (() -> Unit)? {
    return currentOnCycleCompleteDelegate.value
}

private fun getW(wDelegate: MutableFloatState): Float {
    return wDelegate.floatValue
}

/**
 * Writing a snapshot state invalidates every scope that read it, so this setter and the ones below
 * can trigger recomposition or a redraw.
 */
private fun setW(wDelegate: MutableFloatState, value: Float) {
    wDelegate.floatValue = value
}

private fun getH(hDelegate: MutableFloatState): Float {
    return hDelegate.floatValue
}

private fun setH(hDelegate: MutableFloatState, value: Float) {
    hDelegate.floatValue = value
}

private fun getPhase(phaseDelegate: MutableState<FnPhase>): FnPhase {
    return phaseDelegate.value
}

/**
 * Phase changes go through the same snapshot state, so anything that branches on the phase during
 * composition reruns after this write.
 */
private fun setPhase(phaseDelegate: MutableState<FnPhase>, phase: FnPhase) {
    phaseDelegate.value = phase
}

private fun getScore(scoreDelegate: MutableIntState): Int {
    return scoreDelegate.intValue
}

private fun setScore(scoreDelegate: MutableIntState, value: Int) {
    scoreDelegate.intValue = value
}

private fun getMissedFruits(missedFruitsDelegate: MutableIntState): Int {
    return missedFruitsDelegate.intValue
}

private fun setMissedFruits(missedFruitsDelegate: MutableIntState, value: Int) {
    missedFruitsDelegate.intValue = value
}

private fun getRound(roundDelegate: MutableIntState): Int {
    return roundDelegate.intValue
}

private fun setRound(roundDelegate: MutableIntState, value: Int) {
    roundDelegate.intValue = value
}

/**
 * Unlike the other numeric values, game time left is held in a boxed MutableState<Float>. It is
 * therefore read through value rather than floatValue, and changing the state type means changing
 * both accessors.
 */
private fun getGameTimeLeft(gameTimeLeftDelegate: MutableState<Float>): Float {
    return gameTimeLeftDelegate.value
}

private fun setGameTimeLeft(gameTimeLeftDelegate: MutableState<Float>, value: Float) {
    gameTimeLeftDelegate.value = value
}

private fun getOutcomeTimer(outcomeTimerDelegate: MutableFloatState): Float {
    return outcomeTimerDelegate.floatValue
}

private fun setOutcomeTimer(outcomeTimerDelegate: MutableFloatState, value: Float) {
    outcomeTimerDelegate.floatValue = value
}

private fun getBombOverlayAlpha(bombOverlayAlphaDelegate: MutableFloatState): Float {
    return bombOverlayAlphaDelegate.floatValue
}

private fun setBombOverlayAlpha(bombOverlayAlphaDelegate: MutableFloatState, value: Float) {
    bombOverlayAlphaDelegate.floatValue = value
}

private fun getAiPhase(aiPhaseDelegate: MutableState<FnAiPhase>): FnAiPhase {
    return aiPhaseDelegate.value
}

/**
 * The AI phase is held apart from the game phase, so changing one never alters the other.
 */
private fun setAiPhase(aiPhaseDelegate: MutableState<FnAiPhase>, phase: FnAiPhase) {
    aiPhaseDelegate.value = phase
}

private fun getCursorX(cursorXDelegate: MutableFloatState): Float {
    return cursorXDelegate.floatValue
}

private fun setCursorX(cursorXDelegate: MutableFloatState, value: Float) {
    cursorXDelegate.floatValue = value
}

private fun getCursorY(cursorYDelegate: MutableFloatState): Float {
    return cursorYDelegate.floatValue
}

private fun setCursorY(cursorYDelegate: MutableFloatState, value: Float) {
    cursorYDelegate.floatValue = value
}

private fun getSwipeFromX(swipeFromXDelegate: MutableFloatState): Float {
    return swipeFromXDelegate.floatValue
}

private fun setSwipeFromX(swipeFromXDelegate: MutableFloatState, value: Float) {
    swipeFromXDelegate.floatValue = value
}

private fun getSwipeFromY(swipeFromYDelegate: MutableFloatState): Float {
    return swipeFromYDelegate.floatValue
}

private fun setSwipeFromY(swipeFromYDelegate: MutableFloatState, value: Float) {
    swipeFromYDelegate.floatValue = value
}

private fun getSwipeT(swipeTDelegate: MutableFloatState): Float {
    return swipeTDelegate.floatValue
}

private fun setSwipeT(swipeTDelegate: MutableFloatState, value: Float) {
    swipeTDelegate.floatValue = value
}

private fun getArcCx(arcCxDelegate: MutableFloatState): Float {
    return arcCxDelegate.floatValue
}

private fun setArcCx(arcCxDelegate: MutableFloatState, value: Float) {
    arcCxDelegate.floatValue = value
}

private fun getArcCy(arcCyDelegate: MutableFloatState): Float {
    return arcCyDelegate.floatValue
}

private fun setArcCy(arcCyDelegate: MutableFloatState, value: Float) {
    arcCyDelegate.floatValue = value
}

private fun getArcR(arcRDelegate: MutableFloatState): Float {
    return arcRDelegate.floatValue
}

private fun setArcR(arcRDelegate: MutableFloatState, value: Float) {
    arcRDelegate.floatValue = value
}

private fun getArcAngStart(arcAngStartDelegate: MutableFloatState): Float {
    return arcAngStartDelegate.floatValue
}
