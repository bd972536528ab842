/*
 * Animates a bar chart being sorted, one randomly chosen algorithm per round. sortSteps turns an
 * algorithm and a list of heights into a lazy sequence of Compare, Swap, Write, Remove and
 * Finalize steps, computed on its own copy. The composable's frame loop applies each step to a
 * parallel list of BarState animatables, waiting in scaled time while colors, offsets, heights and
 * alpha change. Vibe sort instead takes one whole ordering from askVibeModel and slides every bar
 * there at once. Each round finalizes any leftover bars, holds the outcome message for three
 * seconds and then calls onCycleComplete, while the canvas draws the bars beneath an info card.
 */
package com.intellij.bro.simulations

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.sp
import androidx.compose.ui.util.lerp
import com.intellij.bro.BroBundle
import com.intellij.bro.utils.SimulationColors
import com.intellij.bro.utils.Texts
import kotlin.random.Random

/**
 * Each duration below is in seconds of scaled time, so playback speed 2 halves it; for example, a
 * swap then takes 0.06 s.
 */
private const val BAR_COUNT = 16
private const val COMPARE_SECONDS = 0.06f
private const val SWAP_SECONDS = 0.12f
private const val WRITE_SECONDS = 0.1f
private const val REMOVE_SECONDS = 0.25f
private const val FINALIZE_SECONDS = 0.03f
private const val VIBE_THINK_SECONDS = 1f
private const val VIBE_SLIDE_SECONDS = 0.6f
private const val OUTCOME_HOLD_SECONDS = 3f

/** One step of a sort on a list of bar heights, in the order the bars see it. */
internal sealed interface SortStep {
  /**
   * Indices refer to the bar list at the moment the step is applied; Remove shifts later bars
   * down, and the generator removes from its copy in the same order so both lists stay in step.
   */
  data class Compare(val i: Int, val j: Int) : SortStep
  data class Swap(val i: Int, val j: Int) : SortStep
  /** Merge sort writes a value taken from its copy of the list. */
  data class Write(val index: Int, val value: Float) : SortStep
  /** Stalin and Thanos sorts remove bars instead of moving them. */
  data class Remove(val index: Int) : SortStep
  /**
   * Marks a bar whose position is settled; it keeps the finalized color through later compares.
   */
  data class Finalize(val index: Int) : SortStep
}

/** The steps of [algorithm] on [values]; Vibe sort has none, its model answers at once ([askVibeModel]). */
internal fun sortSteps(algorithm: SortAlgorithm, values: List<Float>, random: Random = Random): Sequence<SortStep> = sequence {
  // The generator works on a copy, so the caller's heights stay untouched and the steps replay its
  // changes.
  val a = values.toMutableList()
  when (algorithm) {
    // Each pass carries the largest remaining value to end, which is then final; index 0 is never
    // finalized here and is left to the composable's closing loop.
    SortAlgorithm.BUBBLE -> for (end in a.lastIndex downTo 1) {
      for (i in 0 until end) {
        yield(SortStep.Compare(i, i + 1))
        if (a[i] > a[i + 1]) swap(a, i, i + 1)
      }
      yield(SortStep.Finalize(end))
    }
    // The running minimum is compared with each later bar and swapped into place once per pass;
    // the last index is left unfinalized.
    SortAlgorithm.SELECTION -> for (i in 0 until a.lastIndex) {
      var min = i
      for (j in i + 1..a.lastIndex) {
        yield(SortStep.Compare(min, j))
        if (a[j] < a[min]) min = j
      }
      if (min != i) swap(a, i, min)
      yield(SortStep.Finalize(i))
    }
    // Insertion emits no Finalize; the inner loop stops at the first pair in order, and <= leaves
    // equal values where they are.
    SortAlgorithm.INSERTION -> for (i in 1..a.lastIndex) {
      var j = i
      while (j > 0) {
        yield(SortStep.Compare(j - 1, j))
        if (a[j - 1] <= a[j]) break
        swap(a, j - 1, j)
        j--
      }
    }
    SortAlgorithm.MERGE -> mergeSort(a, 0, a.size)
    SortAlgorithm.QUICK -> quickSort(a, 0, a.lastIndex)
    SortAlgorithm.HEAP -> {
      // Builds a max-heap starting from the last parent; with 16 bars the roots run from 7 down to
      // 0.
      for (root in a.size / 2 - 1 downTo 0) siftDown(a, root, a.size)
      for (end in a.lastIndex downTo 1) {
        // The maximum at the root moves to the end of the shrinking heap, which becomes final.
        swap(a, 0, end)
        yield(SortStep.Finalize(end))
        siftDown(a, 0, end)
      }
    }
    // Alternates a forward and a backward pass, finalizing hi and then lo; when they meet, the
    // middle bar is left for the closing loop.
    SortAlgorithm.COCKTAIL -> {
      var lo = 0
      var hi = a.lastIndex
      while (lo < hi) {
        for (i in lo until hi) {
          yield(SortStep.Compare(i, i + 1))
          if (a[i] > a[i + 1]) swap(a, i, i + 1)
        }
        yield(SortStep.Finalize(hi--))
        for (i in hi downTo lo + 1) {
          yield(SortStep.Compare(i - 1, i))
          if (a[i - 1] > a[i]) swap(a, i - 1, i)
        }
        yield(SortStep.Finalize(lo++))
      }
    }
    // Every bar shorter than the last one kept is eliminated.
    SortAlgorithm.STALIN -> {
      // i advances only when a bar is kept, so after a removal the next bar is compared with the
      // same kept bar. [3, 1, 2, 5]: 1 and 2 are removed, leaving [3, 5].
      var i = 1
      while (i < a.size) {
        yield(SortStep.Compare(i - 1, i))
        if (a[i] < a[i - 1]) {
          yield(SortStep.Remove(i))
          a.removeAt(i)
        } else i++
      }
    }
    // While the bars are out of order, a random half of them is snapped away.
    SortAlgorithm.THANOS -> while (true) {
      // A round stops once no adjacent pair descends; the Compare steps replay the scan up to the
      // first descent.
      val firstUnsorted = (1 until a.size).firstOrNull { a[it] < a[it - 1] } ?: break
      for (i in 1..firstUnsorted) yield(SortStep.Compare(i - 1, i))
      // Removes size / 2 random indices (16 bars lose 8, then 4 of the 8 are removed), in
      // descending order so each removal leaves the lower indices still valid.
      for (index in a.indices.shuffled(random).take(a.size / 2).sortedDescending()) {
        yield(SortStep.Remove(index))
        a.removeAt(index)
      }
    }
    SortAlgorithm.VIBE -> Unit
  }
}

/**
 * The step is yielded before the exchange, so consumers see it at the positions held before the
 * swap.
 */
private suspend fun SequenceScope<SortStep>.swap(a: MutableList<Float>, i: Int, j: Int) {
  yield(SortStep.Swap(i, j))
  a[i] = a[j].also { a[j] = a[i] }
}

/**
 * Top-down on the half-open range [from, to); ranges shorter than 2 are already sorted.
 */
private suspend fun SequenceScope<SortStep>.mergeSort(a: MutableList<Float>, from: Int, to: Int) {
  if (to - from < 2) return
  val mid = (from + to) / 2
  mergeSort(a, from, mid)
  mergeSort(a, mid, to)
  // The halves are copied because the writes into a overwrite them during the merge.
  val left = a.subList(from, mid).toList()
  val right = a.subList(mid, to).toList()
  var l = 0
  var r = 0
  for (k in from until to) {
    // Compares are emitted only while both halves have values left; after one runs out, the rest
    // are written without comparing.
    if (l < left.size && r < right.size) yield(SortStep.Compare(from + l, mid + r))
    // <= takes the left value on ties, which keeps equal heights in their original order.
    val value = if (r >= right.size || (l < left.size && left[l] <= right[r])) left[l++] else right[r++]
    yield(SortStep.Write(k, value))
    a[k] = value
  }
}

/**
 * Bounds are inclusive; a one-element range is final without partitioning.
 */
private suspend fun SequenceScope<SortStep>.quickSort(a: MutableList<Float>, lo: Int, hi: Int) {
  if (lo > hi) return
  if (lo == hi) {
    yield(SortStep.Finalize(lo))
    return
  }
  // Lomuto partition around the last bar.
  var store = lo
  for (j in lo until hi) {
    yield(SortStep.Compare(j, hi))
    // The comparison is strict, so values equal to the pivot stay on its right.
    if (a[j] < a[hi]) {
      if (store != j) swap(a, store, j)
      store++
    }
  }
  // The pivot moves to store, its final sorted position, before both sides recurse.
  if (store != hi) swap(a, store, hi)
  yield(SortStep.Finalize(store))
  quickSort(a, lo, store - 1)
  quickSort(a, store + 1, hi)
}

/**
 * Restores the max-heap property within the first size bars by moving the root down.
 */
private suspend fun SequenceScope<SortStep>.siftDown(a: MutableList<Float>, start: Int, size: Int) {
  var root = start
  while (2 * root + 1 < size) {
    var child = 2 * root + 1
    if (child + 1 < size) {
      yield(SortStep.Compare(child, child + 1))
      if (a[child + 1] > a[child]) child++
    }
    yield(SortStep.Compare(root, child))
    // The sift stops once the root is at least as large as its larger child.
    if (a[root] >= a[child]) return
    swap(a, root, child)
    root = child
  }
}

/** The "model" answers with the bars sorted, or with an order of its own; it succeeds only when that order is sorted. */
internal fun askVibeModel(items: List<VibeItem>, random: Random = Random): Pair<List<VibeItem>, VibeSortOutcome> {
  // 60% of answers are sorted; a shuffled answer still succeeds when it happens to come out in
  // order.
  val answer = if (random.nextFloat() < 0.6f) items.sortedBy { it.height } else items.shuffled(random)
  val sorted = answer.zipWithNext().all { (a, b) -> a.height <= b.height }
  return answer to if (sorted) VibeSortOutcome.SUCCESS else VibeSortOutcome.FAILURE
}

@Composable
fun SortingAlgorithmVisualization(
  modifier: Modifier = Modifier,
  playbackSpeed: Float = 1f,
  onCycleComplete: () -> Unit = {},
) {
  // The loop below never restarts, so it reads the latest speed and callback through these.
  val currentPlaybackSpeed by rememberUpdatedState(playbackSpeed)
  val currentOnCycleComplete by rememberUpdatedState(onCycleComplete)

  // The initial pick is replaced when the first round starts, since each round chooses an
  // algorithm other than the current one.
  var algorithm by remember { mutableStateOf(SortAlgorithm.entries.random()) }
  val bars = remember { mutableStateListOf<BarState>() }
  var vibeOutcome by remember { mutableStateOf<VibeSortOutcome?>(null) }
  var finished by remember { mutableStateOf(false) }
  // The width stays 0 until the first layout; the card waits for it.
  var canvasWidth by remember { mutableFloatStateOf(0f) }
  val textMeasurer = rememberTextMeasurer()

  LaunchedEffect(Unit) {
    var lastNanos = withFrameNanos { it }

    // Waits for [seconds] of scaled time, reporting the fraction done after each frame. Speed 0 stops the clock.
    suspend fun advance(seconds: Float, onProgress: suspend (Float) -> Unit = {}) {
      // Each frame adds its gap, capped at 0.05 s, times the current speed; at speed 0 this waits
      // until the speed changes.
      var elapsed = 0f
      while (elapsed < seconds) {
        withFrameNanos { nanos ->
          elapsed += ((nanos - lastNanos) / 1_000_000_000f).coerceAtMost(0.05f) * currentPlaybackSpeed
          lastNanos = nanos
        }
        // The fraction is capped at 1, so the last callback lands exactly on the target position.
        onProgress((elapsed / seconds).coerceAtMost(1f))
      }
    }

    suspend fun BarState.tint(color: Color) = this.color.snapTo(color)

    // A bar that is already finalized returns to the finalized color instead of its default color.
    suspend fun BarState.restoreColor() = tint(if (isFinalized) SimulationColors.finalizedColor else defaultColor)

    suspend fun BarState.finalize() {
      isFinalized = true
      tint(SimulationColors.finalizedColor)
    }

    suspend fun apply(step: SortStep) {
      when (step) {
        is SortStep.Compare -> {
          val pair = listOf(bars[step.i], bars[step.j])
          // Finalized bars keep their color while being compared.
          pair.forEach { if (!it.isFinalized) it.tint(SimulationColors.comparingColor) }
          advance(COMPARE_SECONDS)
          pair.forEach { it.restoreColor() }
        }
        is SortStep.Swap -> {
          val first = bars[step.i]
          val second = bars[step.j]
          first.tint(SimulationColors.swappingColor)
          second.tint(SimulationColors.swappingColor)
          // Offsets count in slots: with i = 2 and j = 5, first slides +3 and second slides -3, so
          // at t = 1 they stand in each other's places.
          advance(SWAP_SECONDS) { t ->
            first.xOffset.snapTo((step.j - step.i) * t)
            second.xOffset.snapTo((step.i - step.j) * t)
          }
          // The list entries are exchanged and the offsets are reset together, so the bars are
          // drawn where the animation left them.
          bars[step.i] = second
          bars[step.j] = first
          first.xOffset.snapTo(0f)
          second.xOffset.snapTo(0f)
          first.restoreColor()
          second.restoreColor()
        }
        is SortStep.Write -> {
          val bar = bars[step.index]
          val start = bar.height.value
          bar.tint(SimulationColors.swappingColor)
          // The bar's height is interpolated from its current value to the written value.
          advance(WRITE_SECONDS) { t -> bar.height.snapTo(lerp(start, step.value, t)) }
          bar.restoreColor()
        }
        is SortStep.Remove -> {
          val bar = bars[step.index]
          // The bar fades out and is then removed, so the bars after it close up one slot.
          advance(REMOVE_SECONDS) { t -> bar.alpha.snapTo(1f - t) }
          bars.removeAt(step.index)
        }
        is SortStep.Finalize -> {
          bars[step.index].finalize()
          advance(FINALIZE_SECONDS)
        }
      }
    }

    while (true) {
      // A new round: another algorithm than the last one, and fresh bars.
      algorithm = SortAlgorithm.entries.filter { it != algorithm }.random()
      // Heights are fractions of the bar area in [0.1, 1).
      val heights = List(BAR_COUNT) { 0.1f + Random.nextFloat() * 0.9f }
      bars.clear()
      bars.addAll(heights.map { BarState(it, SimulationColors.steelBlue) })
      vibeOutcome = null
      finished = false

      if (algorithm == SortAlgorithm.VIBE) {
        advance(VIBE_THINK_SECONDS)
        // Each id is the bar's original index, so start[item.id] finds the bar that an answered
        // item stands for.
        val (answer, outcome) = askVibeModel(heights.mapIndexed { id, height -> VibeItem(id, height) })
        val start = bars.toList()
        // Each bar slides (slot - id) slots; a bar with id 4 answered into slot 1 slides -3.
        advance(VIBE_SLIDE_SECONDS) { t ->
          answer.forEachIndexed { slot, item -> start[item.id].xOffset.snapTo((slot - item.id) * t) }
        }
        bars.clear()
        bars.addAll(answer.map { start[it.id] })
        bars.forEach {
          it.xOffset.snapTo(0f)
          it.tint(if (outcome == VibeSortOutcome.SUCCESS) SimulationColors.winGreen else SimulationColors.loseRed)
        }
        vibeOutcome = outcome
      } else {
        // Steps are generated lazily, one at a time, as each animation finishes.
        sortSteps(algorithm, heights).forEach { apply(it) }
        // Bars the algorithm never finalized (all of them for insertion and merge) are finalized
        // one by one here.
        for (bar in bars.toList()) {
          if (!bar.isFinalized) {
            bar.finalize()
            advance(FINALIZE_SECONDS)
          }
        }
      }

      finished = true
      // The outcome message is shown for the hold time before the next round starts.
      advance(OUTCOME_HOLD_SECONDS)
      currentOnCycleComplete()
    }
  }

  // The card is measured once per algorithm and width.
  val cardWidth = (canvasWidth - 48f).toInt().coerceAtLeast(1)
  // Measured again only when the algorithm or the card width changes; the width is the canvas
  // minus 24 px margins on both sides, at least 1.
  val layouts = remember(algorithm, cardWidth) {
    val constraints = Constraints(maxWidth = cardWidth)
    val text = TextStyle(color = Color.White, fontSize = 12.sp)
    AlgoLayouts(
      titleLayout = textMeasurer.measure(algorithm.displayName, text.copy(fontSize = 18.sp, fontWeight = FontWeight.Bold), constraints = constraints),
      descLayout = textMeasurer.measure(algorithm.description, text, constraints = constraints),
      howLayout = textMeasurer.measure(algorithm.howItWorks, text, constraints = constraints),
      complexityLayout = textMeasurer.measure(
        BroBundle.message("sort.complexity", algorithm.timeComplexity, algorithm.spaceComplexity),
        text.copy(color = SimulationColors.comparingColor),
        constraints = constraints,
      ),
    )
  }

  // The sorted message (or Vibe sort's failure) is measured once, when the round ends.
  val outcomeLayout = remember(finished, vibeOutcome, algorithm, cardWidth) {
    // Nothing is measured until the round has finished.
    if (!finished) return@remember null
    val message = if (vibeOutcome == VibeSortOutcome.FAILURE) BroBundle.message("sort.algorithm.VIBE.failed") else algorithm.sortedMessage
    val color = when (vibeOutcome) {
      VibeSortOutcome.SUCCESS -> SimulationColors.winGreen
      VibeSortOutcome.FAILURE -> SimulationColors.loseRed
      null -> Color.White
    }
    textMeasurer.measure(
      message,
      TextStyle(color = color, fontSize = 16.sp, fontWeight = FontWeight.Bold),
      constraints = Constraints(maxWidth = cardWidth),
    )
  }

  Canvas(modifier = modifier.fillMaxSize().onSizeChanged { canvasWidth = it.width.toFloat() }) {
    val cardLayouts = listOf(layouts.titleLayout, layouts.descLayout, layouts.howLayout, layouts.complexityLayout)
    // The card starts at y = 18 and adds each layout's height plus a 16 px gap.
    val cardBottom = 18f + cardLayouts.sumOf { it.size.height + 16 }

    // Bars stand on the bottom edge below the card, keeping at least half the height; a bar's x offset slides it
    // by whole slots.
    val areaTop = cardBottom.coerceIn(size.height * 0.35f, size.height * 0.5f)
    // The bars stand 12 px above the bottom edge.
    val areaHeight = size.height - areaTop - 12f
    if (bars.isNotEmpty()) {
      // Each bar gets an equal slot and fills its middle 80%; 800 px for 16 bars gives 50 px slots
      // with 40 px bars.
      val slot = size.width / bars.size
      bars.forEachIndexed { index, bar ->
        val barHeight = bar.height.value * areaHeight
        drawRoundRect(
          color = bar.color.value.copy(alpha = bar.alpha.value),
          topLeft = Offset((index + bar.xOffset.value) * slot + slot * 0.1f, size.height - 12f - barHeight),
          size = Size(slot * 0.8f, barHeight),
          cornerRadius = CornerRadius(3f),
        )
      }
    }

    // Card: title, description, how it works and complexity, stacked at the top left over the bars. It waits for
    // the first width, which it is measured for.
    var y = 18f
    // The layouts are skipped until a real width has been measured.
    if (canvasWidth > 0f) for (layout in cardLayouts) {
      with(Texts) { drawTextWithBackground(layout, Offset(24f, y)) }
      y += layout.size.height + 16f
    }

    outcomeLayout?.let { layout ->
      with(Texts) {
        // The message is centred horizontally and vertically within the bar area.
        drawTextWithBackground(layout, Offset((size.width - layout.size.width) / 2f, areaTop + (areaHeight - layout.size.height) / 2f))
      }
    }
  }
}

/**
 * Preview with the default speed and a no-op cycle callback.
 */
@Preview
@Composable
private fun SortingAlgorithmVisualizationPreview() {
  SortingAlgorithmVisualization()
}
