/*
 * Tests the spider-and-fly animation end to end in a scene, both left alone and with a
 * pointer-held fly, and checks its leg solver and landing-anchor choice directly.
 */
package com.intellij.bro.simulations

import androidx.compose.ui.geometry.Offset
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SpiderAndFlyAnimationTest {
  @Test
  fun `left alone the spider plays, and its cycle ends after 120 s`() =
    assertPlaysAndCycles(cycleSeconds = 125) { speed, onCycleComplete ->
      SpiderAndFlyAnimation(playbackSpeed = speed, onCycleComplete = onCycleComplete)
    }

  @Test
  fun `a fly held near the spider is caught three times, then a new cycle starts`() {
    var cycles = 0
    SimulationScene { SpiderAndFlyAnimation(onCycleComplete = { cycles++ }) }.use { scene ->
      scene.frames(2)
      scene.movePointer(110f, 90f)
      scene.movePointer(120f, 90f)
      // Each catch takes a chase, 1 s held close, 0.6 s of wrapping, 3 s of eating and 10 s of rest.
      scene.runUntil(70) { cycles > 0 }
      // By the timings above, each catch takes about 14.6 s plus its chase, so three need roughly
      // 44 s and fit within 70.
      assertEquals(1, cycles, "three flies were eaten well before the 120 s limit")
      val ended = scene.frames(2)
      assertFalse(ended.contentEquals(scene.frames(40)), "the next cycle plays")
      assertEquals(1, cycles)
    }
  }

  @Test
  fun `the leg IK puts the knee at thigh length and the foot within shin length`() {
    val origin = Offset(0f, 0f)
    // The target is 60 away and the legs are 42 and 48, so the knee is at x = (3600 + 1764 − 2304)
    // / 120 = 25.5 and y = ±33.4; the bias picks the negative root.
    val knee = solveIK(origin, Offset(60f, 0f), 42f, 48f, bias = Offset(0f, -1f))
    assertEquals(42f, (knee - origin).getDistance(), 0.01f)
    assertEquals(48f, (Offset(60f, 0f) - knee).getDistance(), 0.01f)
    assertTrue(knee.y < 0f, "the knee bends towards the bias")

    // 200 is beyond 42 + 48, so the knee lies straight along the line to the target, at thigh
    // length.
    val stretched = solveIK(origin, Offset(0f, 200f), 42f, 48f, bias = Offset(1f, 0f))
    assertEquals(Offset(0f, 42f), stretched)
  }

  @Test
  fun `a landing anchor held by one leg is not taken by another`() {
    val anchor = LegAnchor(50f, 0f)
    val grid = AnchorGrid(listOf(anchor))
    val holder = Leg(0, 0f, 50f)
    val other = Leg(1, 0f, 50f)
    fun choose(leg: Leg) = chooseLandingAnchor(grid, leg, 0f, 0f, 0f, 0f, 0f, Offset(50f, 0f), 99f)

    assertSame(anchor, choose(other))
    // Once the anchor is held, only its occupant may still land on it.
    anchor.occupant = holder
    assertSame(anchor, choose(holder))
    assertNull(choose(other))
  }
}
