/*
 * Checks that the donut simulation plays and completes its cycle, and that its shading lights the
 * top more than the bottom. A pixel decoder fits each opaque pixel to one of three dark-to-light
 * palettes to recover its lighting fraction. The test then compares the average fractions of the
 * first and last four drawn rows, in five fresh scenes.
 */
package com.intellij.bro.simulations

import com.intellij.bro.utils.SimulationColors
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DonutSimulationTest {
  @Test
  fun `donut turns and ends its cycle after 30 s of scaled time`() =
    assertPlaysAndCycles(cycleSeconds = 3, cycleSpeed = 20f) { speed, onCycleComplete ->
      DonutSimulation(playbackSpeed = speed, onCycleComplete = onCycleComplete)
    }

  /** Each face is its palette's dark colour blended toward the light one by its lighting: that fraction per row. */
  private fun ByteArray.litFractions(): List<Pair<Int, Float>> {
    // For each palette, this keeps the dark colour as the base and light minus dark as the step.
    val palettes = listOf(
      SimulationColors.donutCakeDark to SimulationColors.donutCakeLight,
      SimulationColors.donutGlazeDark to SimulationColors.donutGlazeLight,
      SimulationColors.donutChocFrostingDark to SimulationColors.donutChocFrostingLight,
    ).map { (dark, light) -> floatArrayOf(dark.red, dark.green, dark.blue) to floatArrayOf(light.red - dark.red, light.green - dark.green, light.blue - dark.blue) }
    return (0 until 180).flatMap { y ->
      (0 until 240).mapNotNull { x ->
        val i = (y * 240 + x) * 4
        // Only fully opaque pixels are fitted, since blended pixels would not lie on a palette
        // line.
        if (this[i + 3] != 255.toByte()) return@mapNotNull null
        // Pixel bytes are stored blue, green, red, alpha, so the colour is rebuilt in red, green,
        // blue order as values in 0..1.
        val color = listOf(this[i + 2], this[i + 1], this[i]).map { (it.toInt() and 255) / 255f }
        palettes.map { (dark, step) ->
          val t = (0..2).sumOf { ((color[it] - dark[it]) * step[it]).toDouble() } / (0..2).sumOf { (step[it] * step[it]).toDouble() }
          t.toFloat() to (0..2).sumOf { ((color[it] - dark[it] - t * step[it]).let { d -> d * d }) }
        }.minBy { it.second }.takeIf { it.second < 0.001 && it.first in 0f..1f }?.let { y to it.first }
      }
    }
  }

  @Test
  fun `the light from above lights the donut's top, whatever its turn`() = repeat(5) {
    // At speed 0 the donut holds still, and each of the five scenes is sampled after three frames.
    SimulationScene { DonutSimulation(playbackSpeed = 0f) }.use { scene ->
      val fractions = scene.frames(3).litFractions()
      val rows = fractions.map { it.first }.distinct().sorted()
      fun lit(edge: List<Int>) = fractions.filter { it.first in edge }.map { it.second }.average()
      // These are the averages over the four topmost and four bottommost rows holding donut
      // pixels.
      val (top, bottom) = lit(rows.take(4)) to lit(rows.takeLast(4))
      assertTrue(top > bottom, "top edge lit $top, bottom edge $bottom")
    }
  }
}
