/*
 * Tests the sort step generator by replaying its steps on a copy of 40 seeded random floats, then
 * checks vibe sort's reported outcomes and a full round of the visualization in a scene.
 */
package com.intellij.bro.simulations

import kotlin.random.Random
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SortingAlgorithmVisualizationTest {
  /**
   * JUnit makes a new instance for each test, so every test starts from seed 7, and this same
   * generator then also feeds sortSteps and askVibeModel.
   */
  private val random = Random(7)
  private val values = List(40) { random.nextFloat() }

  /** Replays the steps on a copy of [values], checking each index they name. */
  private fun replay(algorithm: SortAlgorithm): Pair<List<Float>, List<SortStep>> {
    val list = values.toMutableList()
    val steps = sortSteps(algorithm, values, random).toList()
    for (step in steps) {
      // A swap reads list[j], writes list[i] into j, then writes the old list[j] into i, so [a, b]
      // with i=0 and j=1 becomes [b, a]. A removal shortens the list, so later indices, Finalize's
      // included, count in the shorter list.
      when (step) {
        is SortStep.Compare -> assertTrue(step.i in list.indices && step.j in list.indices)
        is SortStep.Swap -> list[step.i] = list[step.j].also { list[step.j] = list[step.i] }
        is SortStep.Write -> list[step.index] = step.value
        is SortStep.Remove -> list.removeAt(step.index)
        is SortStep.Finalize -> assertTrue(step.index in list.indices)
      }
    }
    return list to steps
  }

  private fun List<Float>.isSorted() = zipWithNext().all { (a, b) -> a <= b }

  @Test
  fun `the real algorithms sort by swaps alone, and merge sort by writes of its own values`() {
    for (algorithm in listOf(SortAlgorithm.BUBBLE, SortAlgorithm.SELECTION, SortAlgorithm.INSERTION, SortAlgorithm.MERGE,
                             SortAlgorithm.QUICK, SortAlgorithm.HEAP, SortAlgorithm.COCKTAIL)) {
      val (result, steps) = replay(algorithm)
      assertEquals(values.sorted(), result, "$algorithm sorts")
      val moves = steps.filter { it is SortStep.Swap || it is SortStep.Write || it is SortStep.Remove }
      if (algorithm == SortAlgorithm.MERGE) assertTrue(moves.all { it is SortStep.Write && it.value in values })
      else assertTrue(moves.all { it is SortStep.Swap }, "$algorithm only swaps")
    }
  }

  @Test
  fun `Stalin sort keeps a non-decreasing subsequence`() {
    val (result, _) = replay(SortAlgorithm.STALIN)
    assertTrue(result.isSorted())
    assertTrue(result.size < values.size)
    var from = 0
    // Each kept value is searched for after the previous match, so order counts. For values [0.3,
    // 0.1, 0.5] and result [0.3, 0.5], 0.3 is found at 0 (from becomes 1), then 0.5 at index 1 of
    // the rest (from becomes 3).
    for (kept in result) from = values.subList(from, values.size).indexOf(kept).also { assertTrue(it >= 0) } + from + 1
    assertEquals(values.first(), result.first())
  }

  @Test
  fun `Thanos sort ends sorted with fewer bars`() {
    val (result, _) = replay(SortAlgorithm.THANOS)
    assertTrue(result.isSorted())
    assertTrue(result.size < values.size)
    // Only membership is checked here, not the original order.
    assertTrue(values.containsAll(result))
  }

  @Test
  fun `Vibe sort reports success only when its answer is sorted`() {
    val items = values.mapIndexed { id, height -> VibeItem(id, height) }
    val outcomes = List(50) { askVibeModel(items, random) }.map { (answer, outcome) ->
      assertEquals(items.toSet(), answer.toSet())
      assertEquals(answer.map { it.height }.isSorted(), outcome == VibeSortOutcome.SUCCESS)
      outcome
    }
    assertTrue(VibeSortOutcome.SUCCESS in outcomes && VibeSortOutcome.FAILURE in outcomes)
  }

  @Test
  fun `a round ends with onCycleComplete and the next round starts`() {
    var cycles = 0
    SimulationScene { SortingAlgorithmVisualization(onCycleComplete = { cycles++ }) }.use { scene ->
      assertTrue(scene.frames(3).hasDrawing())
      scene.runUntil(120) { cycles > 0 }
      assertEquals(1, cycles)
      val next = scene.frames(2)
      // Two frames taken right after the cycle must differ from those about 3 s (60 frames of 50
      // ms) later.
      assertFalse(next.contentEquals(scene.frames(60, frameMillis = 50)), "the next round plays")
    }
  }
}
