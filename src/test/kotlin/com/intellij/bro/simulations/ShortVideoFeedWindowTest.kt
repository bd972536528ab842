package com.intellij.bro.simulations

import androidx.compose.ui.awt.ComposePanel
import com.intellij.bro.utils.video.DesktopShortVideoBrowserHost
import com.intellij.ide.util.PropertiesComponent
import com.sun.net.httpserver.HttpServer
import java.awt.Robot
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.awt.event.KeyEvent
import java.net.InetSocketAddress
import javax.swing.JFrame
import javax.swing.SwingUtilities
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ShortVideoFeedWindowTest {
  @Test
  fun `a local page added through the tag panel shows in the embedded web view`() {
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
      createContext("/") { exchange ->
        val body = "<html><body><h1>feed page</h1></body></html>".toByteArray()
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
      }
      start()
    }
    val page = "http://127.0.0.1:${server.address.port}/feed.html"
    // No feed is in the rotation, so the screen opens on its tag panel with the add field focused.
    PropertiesComponent.getInstance().setValue("com.intellij.bro.shortVideo.feeds", "programming\tfalse\tfalse")
    // The Robot only types: without this it loads the JDK's GTK 2, which can't share the process with the web
    // view's GTK 3 when the web view starts after it.
    System.setProperty("awt.robot.gtk", "false")
    val host = DesktopShortVideoBrowserHost()
    val frame = JFrame("feed")
    try {
      SwingUtilities.invokeAndWait {
        frame.contentPane.add(ComposePanel().apply { setContent { ShortVideoFeedSimulation(1f, host, null, false) } })
        frame.setSize(520, 640)
        frame.isVisible = true
      }
      // Keys go where the focus is: wait until the window holds it (the add field asks for it when shown).
      var focused = false
      val focusDeadline = System.currentTimeMillis() + 30_000
      while (!focused) {
        assertTrue(System.currentTimeMillis() < focusDeadline, "the window takes the focus")
        Thread.sleep(100)
        SwingUtilities.invokeAndWait { focused = frame.focusOwner != null }
      }
      Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(page), null)
      Robot().apply {
        autoDelay = 50
        mouseMove(frame.x + 260, frame.y + 320)
        keyPress(KeyEvent.VK_CONTROL)
        keyPress(KeyEvent.VK_V)
        keyRelease(KeyEvent.VK_V)
        keyRelease(KeyEvent.VK_CONTROL)
        keyPress(KeyEvent.VK_ENTER)
        keyRelease(KeyEvent.VK_ENTER)
      }
      val deadline = System.currentTimeMillis() + 30_000
      while (!(host.isReady && host.currentUrl() == page)) {
        assertTrue(System.currentTimeMillis() < deadline, "the web view shows $page (it shows ${host.currentUrl()})")
        Thread.sleep(100)
      }
    } finally {
      // The native view lives inside the frame's window, so it goes first.
      host.dispose()
      SwingUtilities.invokeAndWait { frame.dispose() }
      server.stop(0)
    }
  }
}
