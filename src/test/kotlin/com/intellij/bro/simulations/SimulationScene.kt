package com.intellij.bro.simulations

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.use
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.Image
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue

/** Renders a simulation headless, frame by frame, on a test clock. */
internal class SimulationScene(width: Int = 240, height: Int = 180, content: @Composable () -> Unit) : AutoCloseable {
  private val scene = ImageComposeScene(width, height, content = content)
  private var nanos = 0L

  /** Renders [count] frames [frameMillis] apart and returns the pixels of the last one. */
  fun frames(count: Int, frameMillis: Long = 16): ByteArray {
    var image: Image? = null
    repeat(count) {
      image?.close()
      image = scene.render(nanos)
      nanos += frameMillis * 1_000_000
    }
    return image!!.use { Bitmap.makeFromImage(it).readPixels()!! }
  }

  /** Renders frames until [done] holds or [maxSeconds] of clock time have passed. */
  fun runUntil(maxSeconds: Int, frameMillis: Long = 50, done: () -> Boolean) {
    val frames = maxSeconds * 1000 / frameMillis
    for (i in 0 until frames) {
      if (done()) return
      scene.render(nanos).close()
      nanos += frameMillis * 1_000_000
    }
  }

  fun movePointer(x: Float, y: Float) = scene.sendPointerEvent(PointerEventType.Move, Offset(x, y))

  @OptIn(InternalComposeUiApi::class)
  fun press(key: Key, type: KeyEventType = KeyEventType.KeyDown) = scene.sendKeyEvent(KeyEvent(key, type))

  override fun close() = scene.close()
}

/** The pixels of [rows] in an image [width] pixels wide that are not fully transparent, as (x, y) pairs. */
internal fun ByteArray.drawnPixels(width: Int, rows: IntRange): List<Pair<Int, Int>> =
  rows.flatMap { y -> (0 until width).filter { x -> this[(y * width + x) * 4 + 3] != 0.toByte() }.map { x -> x to y } }

/** True when the pixels are not all one colour. */
internal fun ByteArray.hasDrawing(): Boolean = (4 until size step 4).any { i -> (0..3).any { this[i + it] != this[it] } }

/**
 * Plays a simulation through its composable: it draws, it moves at speed 1 and freezes at speed 0, and it ends its
 * cycle with onCycleComplete within [cycleSeconds] of clock time at [cycleSpeed].
 */
internal fun assertPlaysAndCycles(
  cycleSeconds: Int,
  cycleSpeed: Float = 1f,
  simulation: @Composable (playbackSpeed: Float, onCycleComplete: () -> Unit) -> Unit,
) {
  var speed by mutableFloatStateOf(1f)
  var cycles = 0
  SimulationScene { simulation(speed) { cycles++ } }.use { scene ->
    val first = scene.frames(30)
    assertTrue(first.hasDrawing(), "draws something")
    // The spider may rest up to 10 s with its moving fangs past the canvas edge, so look for a change for 12.5 s.
    assertTrue((1..25).any { !first.contentEquals(scene.frames(10, frameMillis = 50)) }, "moves at speed 1")

    speed = 0f
    val paused = scene.frames(5)
    assertArrayEquals(paused, scene.frames(60), "frozen at speed 0")
    assertEquals(0, cycles)

    speed = cycleSpeed
    scene.runUntil(cycleSeconds) { cycles > 0 }
    assertEquals(1, cycles, "one cycle completed")
  }
}
