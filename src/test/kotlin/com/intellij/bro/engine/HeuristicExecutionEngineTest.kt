/*
 * Checks the engine's playback speed steps and bounds, the order of simulations with and without
 * shuffle, and that module and shader choices carry over to a fresh engine. Each test first clears
 * the stored preference keys so every new engine starts from the same defaults. The last test
 * relies on that, since a second engine sees what the first wrote through the shared
 * PropertiesComponent.
 */
package com.intellij.bro.engine

import com.intellij.ide.util.PropertiesComponent
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class HeuristicExecutionEngineTest {
  private val props = PropertiesComponent.getInstance()

  @BeforeEach
  fun clearPreferences() {
    // Covers speed, shuffle and shader plus one module key per simulation, all under the
    // com.intellij.bro. prefix; without this, a value stored by one test would change the defaults
    // that the next test's engine starts with.
    val keys = listOf("speed", "shuffle", "lavaLamp.shader") + SimulationType.entries.map { "module.${it.name}" }
    keys.forEach { props.setValue("com.intellij.bro.$it", null) }
  }

  @Test
  fun `speed steps by a tenth below 2x and by one above, within its bounds`() {
    val engine = HeuristicExecutionEngine()
    // From the default 1x, ten tenth-steps reach 2x. At exactly 2, increasing is a whole step (2
    // to 3), while decreasing goes 3 to 2 and then a tenth, 2 to 1.9.
    repeat(10) { engine.increaseSpeed() }
    assertEquals(2f, engine.playbackSpeed)
    engine.increaseSpeed()
    assertEquals(3f, engine.playbackSpeed)
    engine.decreaseSpeed()
    engine.decreaseSpeed()
    assertEquals(1.9f, engine.playbackSpeed)

    // Forty steps are more than the 19 needed from 1.9 to reach the 20x cap, where increasing is
    // refused.
    repeat(40) { engine.increaseSpeed() }
    assertEquals(20f, engine.playbackSpeed)
    assertFalse(engine.playbackSpeedCanBeIncreased)
    // Decreasing until it is refused ends on the 0.5x floor.
    while (engine.playbackSpeedCanBeDecreased) engine.decreaseSpeed()
    assertEquals(0.5f, engine.playbackSpeed)

    // Pausing makes the effective speed value 0 while the chosen speed is kept and comes back on
    // resume.
    engine.isPaused = true
    assertEquals(0f, engine.playbackSpeedValue)
    engine.isPaused = false
    assertEquals(0.5f, engine.playbackSpeedValue)
    // A new engine also starts at 0.5, so the last chosen speed was stored and read back.
    assertEquals(0.5f, HeuristicExecutionEngine().playbackSpeed)
  }

  @Test
  fun `next goes through the enabled simulations in order and wraps`() {
    val engine = HeuristicExecutionEngine()
    // These are the modules enabled by default; with preferences cleared, the run starts on
    // BALL_BOUNCING.
    val enabled = SimulationType.entries.filter { engine.activeModules[it] == true }
    assertEquals(SimulationType.BALL_BOUNCING, engine.currentSimulation)
    // One step per enabled module visits each in list order and ends back on the first.
    val visited = List(enabled.size) { engine.nextSimulation(); engine.currentSimulation }
    assertEquals(enabled.drop(1) + enabled.first(), visited)
  }

  @Test
  fun `shuffle never plays the same simulation twice in a row`() {
    val engine = HeuristicExecutionEngine()
    // Shuffle picks at random, so a hundred steps are each checked for no immediate repeat and for
    // staying within the enabled modules.
    engine.isShuffleMode = true
    val seen = mutableSetOf<SimulationType>()
    repeat(100) {
      val previous = engine.currentSimulation
      engine.nextSimulation()
      assertNotEquals(previous, engine.currentSimulation)
      assertTrue(engine.activeModules[engine.currentSimulation] == true)
      seen += engine.currentSimulation
    }
    // Seeing more than two distinct simulations rules out a shuffle that only alternates between
    // two.
    assertTrue(seen.size > 2)
  }

  @Test
  fun `module and shader settings survive into a new engine`() {
    val engine = HeuristicExecutionEngine()
    engine.toggleModule(SimulationType.SPIDER_AND_FLY, true)
    engine.toggleModule(SimulationType.BALL_BOUNCING, false)
    engine.useShaderLavaLamp = false

    // This engine is built after the toggles above and must read them back.
    val next = HeuristicExecutionEngine()
    assertEquals(true, next.activeModules[SimulationType.SPIDER_AND_FLY])
    assertEquals(false, next.activeModules[SimulationType.BALL_BOUNCING])
    assertFalse(next.useShaderLavaLamp)
    // With BALL_BOUNCING off, the new engine starts on SORTING_ALGORITHM_VISUALIZATION instead.
    assertEquals(SimulationType.SORTING_ALGORITHM_VISUALIZATION, next.currentSimulation)
  }
}
