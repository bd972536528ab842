/*
 * Checks that the bouncing-ball simulation plays and completes a round through the shared helper,
 * and that at speed zero it writes no Compose state.
 */
package com.intellij.bro.simulations

import androidx.compose.runtime.snapshots.Snapshot
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class BallBouncingTest {
  @Test
  fun `ball bouncing plays and ends its round`() =
    assertPlaysAndCycles(cycleSeconds = 100) { speed, onCycleComplete -> BallBouncing(playbackSpeed = speed, onCycleComplete = onCycleComplete) }

  @Test
  fun `nothing changes while paused, so the trail does not grow`() {
    SimulationScene { BallBouncing(playbackSpeed = 0f) }.use { scene ->
      scene.frames(5)
      var changes = 0
      // Counts every state object changed in each applied snapshot. The five warm-up frames let
      // first-frame setup settle, so any change after them comes from stepping while paused.
      val observer = Snapshot.registerApplyObserver { changed, _ -> changes += changed.size }
      try {
        scene.frames(60)
      } finally {
        observer.dispose()
      }
      assertEquals(0, changes)
    }
  }
}
