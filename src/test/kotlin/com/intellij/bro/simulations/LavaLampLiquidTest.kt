/*
 * Runs the lava lamp with each renderer. The pixel grid version goes through the shared
 * play-and-cycle helper, and the shader version runs headless with pointer moves. Both identify
 * the renderer from the first line of the extra stats the simulation reports.
 */
package com.intellij.bro.simulations

import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test

class LavaLampLiquidTest {
  @Test
  fun `pixel grid renderer plays with the shader setting off and ends its cycle after 180 s`() {
    // Holds the last stats array reported, so the check after the run sees the latest one.
    var stats = emptyArray<String>()
    assertPlaysAndCycles(cycleSeconds = 12, cycleSpeed = 20f) { speed, onCycleComplete ->
      LavaLampLiquid(playbackSpeed = speed, useShaderVersion = false, onCycleComplete = onCycleComplete, onExtraStats = { stats = it })
    }
    assertEquals("Render  Pixel Grid", stats.first())
  }

  @Test
  fun `shader renderer draws without falling back and the pointer shows its halo`() {
    var stats = emptyArray<String>()
    var fellBack = false
    SimulationScene {
      LavaLampLiquid(playbackSpeed = 0f, useShaderVersion = true, onExtraStats = { stats = it }, onShaderUnavailable = { fellBack = true })
    }.use { scene ->
      val before = scene.frames(10)
      // At speed 0 nothing else moves, so the two pointer moves are all that can change the image.
      scene.movePointer(50f, 50f)
      scene.movePointer(60f, 60f)
      assertFalse(before.contentEquals(scene.frames(2)))
      // Over a second of frames: the stats are sent again by the renderer in use.
      scene.frames(2, frameMillis = 600)
      // The shader stayed in use: the fallback callback never fired.
      assertFalse(fellBack)
      assertEquals("Render  Shader", stats.first())
    }
  }
}
