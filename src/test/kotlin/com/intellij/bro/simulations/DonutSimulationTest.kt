package com.intellij.bro.simulations

import org.junit.jupiter.api.Test

class DonutSimulationTest {
  @Test
  fun `donut turns and ends its cycle after 30 s of scaled time`() =
    assertPlaysAndCycles(cycleSeconds = 3, cycleSpeed = 20f) { speed, onCycleComplete ->
      DonutSimulation(playbackSpeed = speed, onCycleComplete = onCycleComplete)
    }
}
