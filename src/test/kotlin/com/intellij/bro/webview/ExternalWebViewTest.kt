/*
 * Tests the external web view helpers without a real browser: placement maths, the small JSON
 * parser, the DOM probe result and GUID byte layout. It also checks that a readiness poll does not
 * run while another thread is moving the view.
 */
package com.intellij.bro.webview

import com.intellij.bro.utils.video.ShortVideoWebSurfaceController
import com.sun.jna.Memory
import java.awt.Dimension
import java.awt.Insets
import java.awt.Point
import java.awt.Rectangle
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ExternalWebViewTest {
  @Test
  fun `placement bounds are relative to the window's client area`() {
    val placement = EmbeddedExternalWebViewPlacementCalculator.calculate(
      Point(300, 200), Dimension(400, 250), Point(100, 50), Insets(30, 8, 8, 8), 7L, 9L, 2.0,
    )!!
    // Bounds are client-relative: 300 − 100 − 8 (left inset) = 192 and 200 − 50 − 30 (top inset) =
    // 120. The screen bounds keep the given point, and the 2.0 scale leaves both sizes unscaled.
    assertEquals(Rectangle(192, 120, 400, 250), placement.bounds)
    assertEquals(Rectangle(300, 200, 400, 250), placement.screenBounds)
    // A zero width gives no placement.
    assertNull(EmbeddedExternalWebViewPlacementCalculator.calculate(Point(), Dimension(0, 10), Point(), Insets(0, 0, 0, 0), 7L, 9L, 1.0))
  }

  @Test
  fun `the JSON parser reads objects, strings with escapes, numbers and literals`() {
    val parsed = TinyJsonParser("""{"a": "x\"y\u0041", "n": -12, "d": 1.5, "t": true, "f": false, "z": null, "o": {"k": "v"}} trailing""").parseObject()
    // Text after the closing brace is ignored, whole numbers come back as Long and decimals as
    // Double.
    assertEquals(mapOf("a" to "x\"yA", "n" to -12L, "d" to 1.5, "t" to true, "f" to false, "z" to null, "o" to mapOf("k" to "v")), parsed)
    // A missing colon makes parsing throw.
    assertTrue(runCatching { TinyJsonParser("""{"a" 1}""").parseObject() }.isFailure)
  }

  @Test
  fun `a DOM probe result parses, and a blank or null one is told apart`() {
    val result = WindowsWebView2Diagnostics.parseProbeResult(
      """ {"href": "https://example.test/", "bodyPresent": true, "outerHtmlLength": 120, "bodyChildElementCount": 3, "devicePixelRatio": 2} """
    )
    val probe = (result as WebView2ProbeParseResult.Success).probe
    assertEquals("https://example.test/", probe.href)
    assertEquals(2.0, probe.devicePixelRatio)
    assertTrue(probe.looksUseful())
    // A page with no child elements under its body is not counted as useful.
    assertFalse(probe.copy(bodyChildElementCount = 0).looksUseful())
    assertEquals(WebView2ProbeParseResult.NullResult, WindowsWebView2Diagnostics.parseProbeResult("null"))
  }

  @Test
  fun `GUIDs round-trip through their COM byte layout`() {
    val text = "9e8f0cf8-e670-4b5e-b2bc-73e061e3184c"
    val guid = parseComGuid(text)
    assertEquals(text, formatGuid(guid))
    // The first 32-bit field is stored low byte first, so the bytes start with f8 from the end of
    // 9e8f0cf8.
    assertEquals(0xf8.toByte(), guid.bytes[0])
    val memory = Memory(16).apply { write(0, guid.bytes, 0, 16) }
    assertTrue(memory.matchesGuid(guid))
    // A different GUID must not match the same memory.
    assertFalse(memory.matchesGuid(parseComGuid("00000000-0000-0000-C000-000000000046")))
  }

  @Test
  fun `a readiness poll waits while another thread moves the web view`() {
    val moving = CountDownLatch(1)
    var isMoving = false
    var polledWhileMoving = false
    // updateBounds stands in for a native move lasting 300 ms, and isContentReady records whether
    // it was called during one.
    val session = object : ExternalWebViewSession, ExternalWebViewReadinessProbe {
      override fun show(placement: ExternalWebViewPlacement) = Unit
      override fun hide() = Unit
      override fun loadUrl(url: String, forceReload: Boolean) = Unit
      override fun updateBounds(placement: ExternalWebViewPlacement) {
        isMoving = true
        moving.countDown()
        Thread.sleep(300)
        isMoving = false
      }
      override fun dispose() = Unit
      override fun isContentReady(): Boolean {
        polledWhileMoving = polledWhileMoving || isMoving
        return false
      }
    }
    val controller = ShortVideoWebSurfaceController.createFromSessionFactory(null, null) { session }
    controller.show(ExternalWebViewPlacement(Rectangle(0, 0, 100, 100)))
    val mover = thread { controller.show(ExternalWebViewPlacement(Rectangle(0, 0, 200, 100))) }
    // Waits until the other thread's show has reached updateBounds, so the refresh below starts
    // mid-move.
    moving.await()
    controller.refreshContentReady()
    mover.join()
    assertFalse(polledWhileMoving, "the poll ran inside the native move")
  }
}
