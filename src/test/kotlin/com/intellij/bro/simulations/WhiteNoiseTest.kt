/*
 * Runs white noise through the shared play-and-cycle check, giving 65 s for its 60 s cycle.
 */
package com.intellij.bro.simulations

import org.junit.jupiter.api.Test

class WhiteNoiseTest {
  @Test
  fun `white noise plays and ends its cycle after 60 s of scaled time`() =
    assertPlaysAndCycles(cycleSeconds = 65) { speed, onCycleComplete -> WhiteNoise(playbackSpeed = speed, onCycleComplete = onCycleComplete) }
}
