package com.intellij.bro.simulations

import androidx.compose.runtime.FloatState
import androidx.compose.runtime.IntState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.intellij.bro.utils.BrickBreakerMaps
import com.intellij.bro.utils.SimulationColors

/** 3-pixel dark-mortar groove: shadow + beige mortar + soft highlight. */
private fun DrawScope.drawVGroove(x: Float, y: Float, brickH: Float) {
  // The groove fills three 1-px columns from x to x + 3. The caller must leave that width free, or
  // the highlight spills into the next brick.
  drawRect(SimulationColors.brickBreakerGrooveShadow.copy(alpha = 0.7f), Offset(x,       y), Size(1f, brickH))
  drawRect(SimulationColors.mortarBeige.copy(alpha = 0.85f),            Offset(x + 1f,   y), Size(1f, brickH))
  drawRect(SimulationColors.brickBreakerHighlight.copy(alpha = 0.25f), Offset(x + 2f,   y), Size(1f, brickH))
}

/**
 * Each accessor reads or writes the state's value directly. Reads in composition or drawing are
 * tracked as usual, and writes invalidate as usual.
 */
private fun State<Float>.getCurrentPlaybackSpeed(): Float = value
private fun State<() -> Unit>.getCurrentOnCycleComplete(): () -> Unit = value

private val MutableState<List<WallCollision>>.wallCollisions get() = value
private fun MutableState<List<WallCollision>>.setWallCollisions(value: List<WallCollision>) { this.value = value }

private fun FloatState.getPaddleX(): Float = this.floatValue
private fun MutableFloatState.setPaddleX(value: Float) { this.floatValue = value }
private fun IntState.getCurrentLayout(): Int = this.intValue
private fun MutableIntState.setCurrentLayout(value: Int) { this.intValue = value }
private fun MutableState<GamePhase>.getPhase(): GamePhase = value
private fun MutableState<GamePhase>.setPhase(value: GamePhase) { this.value = value }
private fun FloatState.getTimeLeft(): Float = this.floatValue
private fun MutableFloatState.setTimeLeft(value: Float) { this.floatValue = value }
private fun FloatState.getPhaseTimer(): Float = this.floatValue
private fun MutableFloatState.setPhaseTimer(value: Float) { this.floatValue = value }
private fun MutableState<Color>.getBallColor(): Color = value
private fun MutableState<Color>.setBallColor(value: Color) { this.value = value }
private fun MutableState<Pair<Color, Color>>.getPaddleGradient(): Pair<Color, Color> = value
private fun MutableState<Pair<Color, Color>>.setPaddleGradient(value: Pair<Color, Color>) { this.value = value }
private fun MutableState<BrickColorMode>.getBrickColorMode(): BrickColorMode = value
private fun MutableState<BrickColorMode>.setBrickColorMode(value: BrickColorMode) { this.value = value }
private fun MutableState<Pair<Color, Color>>.getBrickGradient(): Pair<Color, Color> = value
private fun MutableState<Pair<Color, Color>>.setBrickGradient(value: Pair<Color, Color>) { this.value = value }
// Tracks how many bricks have been destroyed (used for paddle speed scaling)
private fun IntState.getBricksDestroyedCount(): Int = this.intValue
private fun MutableIntState.setBricksDestroyedCount(value: Int) { this.intValue = value }
// Tracks when a breaking animation is active
private fun MutableState<BreakAnimation?>.getBreakAnimation(): BreakAnimation? = value
private fun MutableState<BreakAnimation?>.setBreakAnimation(value: BreakAnimation?) { this.value = value }
private fun FloatState.getW(): Float = this.floatValue
private fun MutableFloatState.setW(value: Float) { this.floatValue = value }
private fun FloatState.getH(): Float = this.floatValue
private fun MutableFloatState.setH(value: Float) { this.floatValue = value }
private fun FloatState.getLayoutForWidth(): Float = this.floatValue
private fun MutableFloatState.setLayoutForWidth(value: Float) { this.floatValue = value }
private fun FloatState.getLayoutForHeight(): Float = this.floatValue
private fun MutableFloatState.setLayoutForHeight(value: Float) { this.floatValue = value }
private fun MutableState<Boolean>.getIsAiMode(): Boolean = value
private fun MutableState<Boolean>.setIsAiMode(value: Boolean) { this.value = value }
private fun MutableState<Boolean>.getIsLocallyPaused(): Boolean = value
private fun MutableState<Boolean>.setIsLocallyPaused(value: Boolean) { this.value = value }
private fun MutableState<Boolean>.getIsMoveLeftPressed(): Boolean = value
private fun MutableState<Boolean>.setIsMoveLeftPressed(value: Boolean) { this.value = value }
private fun MutableState<Boolean>.getIsMoveRightPressed(): Boolean = value
private fun MutableState<Boolean>.setIsMoveRightPressed(value: Boolean) { this.value = value }
private fun IntState.getFragileBricksDestroyed(): Int = this.intValue
private fun MutableIntState.setFragileBricksDestroyed(value: Int) { this.intValue = value }
// ── Layout helpers ────────────────────────────────────────────────────────────
private fun paddleWidth(canvasWidth: Float) = canvasWidth * 0.16f
private fun paddleHeight(canvasHeight: Float) = canvasHeight * 0.024f
/**
 * The paddle top sits at 89.6% of the height: an 8% bottom margin, then the 2.4% paddle. Example:
 * height 500 gives a top of 448 and a paddle 12 high.
 */
private fun paddleTop(canvasHeight: Float) =
    canvasHeight - canvasHeight * 0.08f - paddleHeight(canvasHeight)
/**
 * The 100 floor only matters on canvases under about 112 high. There the play area reaches below
 * the paddle top. Example: height 100 puts the paddle top at 89.6, but the play area stays 100.
 */
private fun playAreaHeight(canvasHeight: Float) =
    paddleTop(canvasHeight).coerceAtLeast(100f)
// ── Game-logic helpers ────────────────────────────────────────────────────────
// Speed scales with canvas width and rises 10% for every 5 destroyed bricks.
private fun MutableFloatState.paddleSpeed(
    bricksDestroyedCount: MutableIntState,
): Float {
  // The receiver holds the canvas width. The brick count is divided as an Int before it is scaled,
  // so speed rises in steps, not smoothly, and has no upper limit. Example: width 500 and 12
  // bricks gives 12 / 5 = 2, so 700 × 0.5 × 1.2 = 420.
  val base = 700f * (getW() / 1000f) * (1f + bricksDestroyedCount.getBricksDestroyedCount() / 5 * 0.1f)
  return base
}
/** Returns the next layout index, cycling back to 1 after the last layout. */
private fun nextLayout(current: Int): Int = if (current < BrickBreakerMaps.all.size) current + 1 else 1
