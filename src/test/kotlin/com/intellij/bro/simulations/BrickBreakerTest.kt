/*
 * Exercises the brick breaker: the bot breaking bricks and ending its round, manual play from the
 * keyboard, the text map parser, cell geometry and the landing prediction. The rendered checks
 * read a 240-pixel-wide headless scene and compare counts or positions of drawn pixels between
 * frames.
 */
package com.intellij.bro.simulations

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import com.intellij.bro.utils.BrickBreakerMapBrick
import com.intellij.bro.utils.BrickBreakerMapBrickKind
import com.intellij.bro.utils.BrickBreakerMapRect
import com.intellij.bro.utils.BrickBreakerMaps
import com.intellij.bro.utils.MapCell
import com.intellij.bro.utils.toBrickBreakerMap
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class BrickBreakerTest {
  @Test
  fun `the bot breaks bricks and the round ends with onCycleComplete`() {
    var cycles = 0
    SimulationScene { BrickBreaker(onCycleComplete = { cycles++ }) }.use { scene ->
      val brickArea = 0 until 80
      val before = scene.frames(5).drawnPixels(240, brickArea).size
      // At 50 ms a frame, 400 frames are 20 s of clock time.
      val later = scene.frames(400, frameMillis = 50).drawnPixels(240, brickArea).size
      assertTrue(later < before, "bricks were destroyed: $before drawn pixels, then $later")
      // Allows up to 130 s more for the round to end, and expects exactly one completion.
      scene.runUntil(130) { cycles > 0 }
      assertEquals(1, cycles)
    }
  }

  @Test
  fun `M switches to manual play and a held right arrow moves the paddle`() {
    SimulationScene(height = 400) { BrickBreaker() }.use { scene ->
      scene.frames(3)
      // After M and Space, the paddle must stay put for 20 frames unless a key moves it.
      scene.press(Key.M)
      scene.press(Key.Spacebar)
      // In a 400-high scene the paddle occupies rows 360 to 364, and its leftmost drawn pixel
      // gives its position.
      val paddleRow = 360..364
      val start = scene.frames(2).drawnPixels(240, paddleRow).minOf { it.first }
      assertEquals(start, scene.frames(20).drawnPixels(240, paddleRow).minOf { it.first }, "the bot no longer steers")
      // Holding right for 20 frames must move the paddle more than 20 pixels. The key-up
      // afterwards releases the held key.
      scene.press(Key.DirectionRight)
      val moved = scene.frames(20).drawnPixels(240, paddleRow).minOf { it.first }
      scene.press(Key.DirectionRight, KeyEventType.KeyUp)
      assertTrue(moved > start + 20, "paddle moved from $start to $moved")
    }
  }

  @Test
  fun `the map parser reads walls, breakable and sturdy bricks, and skips empty cells and lines`() {
    // Here '▒' is a breakable brick of health 1, '◌' and the space are empty and '█' is a wall.
    // The blank line is dropped, which leaves 2 rows. '3' maps to a sturdy brick of health 3, and
    // 'x' maps to 0 yet still yields a sturdy brick of health 1.
    val map = """
      ▒◌█
      
      3 x
    """.toBrickBreakerMap("Test", mapOf('3' to 3, 'x' to 0))
    assertEquals(3, map.columns)
    assertEquals(2, map.rows)
    assertEquals(
      listOf(
        BrickBreakerMapBrick(MapCell(0, 0), BrickBreakerMapBrickKind.BREAKABLE, 1),
        BrickBreakerMapBrick(MapCell(2, 0), BrickBreakerMapBrickKind.INDESTRUCTIBLE, 1),
        BrickBreakerMapBrick(MapCell(0, 1), BrickBreakerMapBrickKind.STURDY, 3),
        BrickBreakerMapBrick(MapCell(2, 1), BrickBreakerMapBrickKind.STURDY, 1),
      ),
      map.bricks,
    )
    // With the Default legend, '#' is the second brick and has health 2.
    assertEquals(2, "▒#".toBrickBreakerMap("Default").bricks[1].maxHealth)
    // Every bundled level has at least one breakable brick, so a round can always be played out.
    assertTrue(BrickBreakerMaps.all.all { level -> level.bricks.any { it.kind == BrickBreakerMapBrickKind.BREAKABLE } })
  }

  @Test
  fun `cells fill the width from the top, and walls grow into the gaps up to the canvas edge`() {
    // The map is a row of two walls over a row of two breakable bricks.
    val map = "██\n▒▒".toBrickBreakerMap("Geometry")
    // 1000 wide: gap 12, brick (1000 - 36) / 2 = 482; 500 high: gap 5, brick 4% of 500 = 20. A wall in the corner
    // reaches the canvas edges and grows by half a gap plus 0.5 towards its neighbours.
    assertEquals(BrickBreakerMapRect(506f, 30f, 482f, 20f), map.cellRect(1000f, 500f, MapCell(1, 1)))
    // The corner wall's right edge is 12 + 482 + 6 + 0.5 = 500.5 and its bottom is 5 + 20 + 2.5 +
    // 0.5 = 28, with its left and top pulled to 0.
    assertEquals(BrickBreakerMapRect(0f, 0f, 500.5f, 28f), map.indestructibleRect(1000f, 500f, MapCell(0, 0)))
  }

  @Test
  fun `predictLanding follows a bounce off the side wall`() {
    val (x, pathLength) = predictLanding(Offset(80f, 0f), Offset(30f, 40f), canvasW = 100f, paddleTopY = 80f, ballRadius = 0f)
    // Heading 3:4 down and right, the ball meets the right wall at (100, 26.67) and lands at x = 60.
    assertEquals(60f, x, 0.01f)
    // The path is 33.33 to the wall plus 66.67 back down to y 80, which makes 100 in all.
    assertEquals(100f, pathLength, 0.01f)
  }
}
