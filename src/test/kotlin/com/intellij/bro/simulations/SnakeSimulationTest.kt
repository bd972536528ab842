package com.intellij.bro.simulations

import androidx.compose.ui.input.key.Key
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SnakeSimulationTest {
  /**
   * Rows of the bright green snake pixels (the head end of the body), in the board's upper part: above the map's name,
   * which is written in the head's colour.
   */
  private fun ByteArray.snakeRows(): List<Int> = (0 until 120).flatMap { y ->
    (0 until 240).filter { x ->
      val i = (y * 240 + x) * 4
      val (b, g, r) = Triple(this[i].toInt() and 0xFF, this[i + 1].toInt() and 0xFF, this[i + 2].toInt() and 0xFF)
      g > 120 && g > r + 60 && g > b + 40
    }.map { y }
  }

  @Test
  fun `the bot eats and the cycle ends with onCycleComplete after 60 s`() {
    var cycles = 0
    SimulationScene { SnakeSimulation(onCycleComplete = { cycles++ }) }.use { scene ->
      scene.frames(2)
      // The snake fades in: half a second later it shows at its starting length.
      val start = scene.frames(10, frameMillis = 50).snakeRows().size
      val longest = (1..40).maxOf { scene.frames(10, frameMillis = 50).snakeRows().size }
      assertTrue(longest > start * 3 / 2, "the snake grew from $start to $longest pixels")
      scene.runUntil(45) { cycles > 0 }
      assertEquals(1, cycles)
    }
  }

  @Test
  fun `in manual play the arrows steer`() {
    SimulationScene { SnakeSimulation() }.use { scene ->
      scene.frames(2)
      scene.press(Key.M)
      scene.press(Key.Spacebar)
      val top = scene.frames(10).snakeRows().min()
      assertEquals(top, scene.frames(10, frameMillis = 50).snakeRows().min(), "heading right keeps the row")
      scene.press(Key.DirectionUp)
      val raised = scene.frames(20, frameMillis = 50).snakeRows().min()
      assertTrue(raised < top - 10, "the head went up from $top to $raised")
    }
  }
}
