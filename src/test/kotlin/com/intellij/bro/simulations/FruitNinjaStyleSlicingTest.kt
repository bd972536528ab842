/*
 * Checks a full bot round of the slicing game. It then calls the slice collision check directly
 * with one object and a fixed horizontal swipe. A fruit under the swipe is sliced and scored,
 * while a bomb is either dodged or ends the round lost. The state lists and score below are shared
 * by all swipes within a test, so counts accumulate.
 */
package com.intellij.bro.simulations

import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class FruitNinjaStyleSlicingTest {
  @Test
  fun `the bot plays a round that ends with onCycleComplete`() =
    assertPlaysAndCycles(cycleSeconds = 70) { speed, onCycleComplete ->
      FruitNinjaStyleSlicing(playbackSpeed = speed, onCycleComplete = onCycleComplete)
    }

  /**
   * These are the outputs checkSliceCollisions fills. JUnit creates a new instance for each test,
   * so every test starts with them empty.
   */
  private val sliceHalves = mutableStateListOf<SliceHalf>()
  private val juiceParticles = mutableStateListOf<JuiceParticle>()
  private val bombExplosions = mutableStateListOf<BombExplosion>()
  private val score = mutableIntStateOf(0)
  private val aiLabel = mutableStateOf("")

  /** Swipes from (0, 100) to (200, 100) over [target]. */
  private fun swipe(target: GameObj): FnPhase = checkSliceCollisions(
    mutableStateListOf(target), mutableFloatStateOf(0f), mutableFloatStateOf(100f), mutableFloatStateOf(200f), mutableFloatStateOf(100f),
    bombExplosions, mutableFloatStateOf(0f), aiLabel, mutableFloatStateOf(1f), sliceHalves, juiceParticles, score, FnPhase.PLAYING,
  )

  /**
   * A motionless object at x 100, the swipe's midpoint, and at the given y; the default 110 is 10
   * below the swipe line.
   */
  private fun thing(isBomb: Boolean, y: Float = 110f) =
    GameObj(100f, y, 0f, 0f, 0f, 0f, isBomb, if (isBomb) null else FruitDef("\uD83C\uDF4E", Color.Red), 900f, 20f)

  @Test
  fun `a swipe through a fruit slices it into halves and scores`() {
    val apple = thing(isBomb = false)
    assertEquals(FnPhase.PLAYING, swipe(apple))
    assertTrue(apple.sliced)
    assertEquals(1, score.intValue)
    assertEquals(2, sliceHalves.size)

    // At y 130, 30 below the swipe, the fruit is missed and the score stays at 1.
    val far = thing(isBomb = false, y = 130f)
    swipe(far)
    assertEquals(false, far.sliced)
    assertEquals(1, score.intValue)
  }

  @Test
  fun `a swipe through a bomb is dodged or ends the round lost with an explosion`() {
    // Bomb outcomes vary from swipe to swipe, so 400 are run.
    val outcomes = List(400) { swipe(thing(isBomb = true)) }
    assertTrue(FnPhase.LOSE in outcomes)
    // Each lost swipe must add exactly one explosion, and bombs never score.
    assertEquals(outcomes.count { it == FnPhase.LOSE }, bombExplosions.size)
    // More than 300 of the 400 must be dodged.
    assertTrue(outcomes.count { it == FnPhase.PLAYING } > 300)
    assertEquals(0, score.intValue)
  }
}
