/*
 * Runs real web view sessions on Linux against a local HTTP server. A panel in an AWT frame
 * reports its placement, a session shows a page there, a URL loaded while hidden appears on the
 * next show, and a second session from the same controller works. Each wait polls until a
 * condition holds or 20 s pass.
 */
package com.intellij.bro.webview

import com.sun.net.httpserver.HttpServer
import java.awt.BorderLayout
import java.awt.Frame
import java.net.InetSocketAddress
import javax.swing.SwingUtilities
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LinuxExternalWebViewSessionTest {
  /**
   * Port 0 lets the system choose a free port, which page reads back; every path answers with a
   * heading holding that path.
   */
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    createContext("/") { exchange ->
      val body = "<html><body><h1>${exchange.requestURI.path}</h1></body></html>".toByteArray()
      exchange.sendResponseHeaders(200, body.size.toLong())
      exchange.responseBody.use { it.write(body) }
    }
    start()
  }
  private val frame = Frame("web view test")

  @AfterEach
  fun close() {
    server.stop(0)
    // The frame is disposed on the event dispatch thread, and the call waits for it.
    SwingUtilities.invokeAndWait { frame.dispose() }
  }

  private fun page(name: String) = "http://127.0.0.1:${server.address.port}/$name.html"

  private fun awaitTrue(what: String, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20_000
    while (!condition()) {
      assertTrue(System.currentTimeMillis() < deadline, "timed out waiting until $what")
      Thread.sleep(50)
    }
  }

  /** Shows [session] at the panel's placement, loads [url] and waits until the page is ready. */
  private fun ExternalWebViewSession.showsPage(url: String, placement: ExternalWebViewPlacement) {
    loadUrl(url, forceReload = false)
    show(placement)
    awaitTrue("$url is shown") {
      (this as ExternalWebViewReadinessProbe).isContentReady() && (this as ExternalWebViewCurrentUrlProvider).currentUrl() == url
    }
  }

  @Test
  fun `a local page loads inside the frame, a URL requested while hidden loads on show, and a second session works`() {
    var placement: ExternalWebViewPlacement? = null
    val panel = EmbeddedExternalWebViewHostPanel()
    // Swing changes are made on the event dispatch thread; the placement comes later through the
    // callback, hence the wait below.
    SwingUtilities.invokeAndWait {
      panel.onPlacementChanged = { placement = it }
      frame.add(panel, BorderLayout.CENTER)
      frame.setSize(480, 360)
      frame.isVisible = true
      panel.updateComposeSize(400, 300)
    }
    awaitTrue("the panel has a placement") { placement != null }
    assertNotNull(placement!!.parentWindowHandle)

    val controller = ExternalWebViewController.createDefault()
    assertNull(controller.unavailableReason)
    val session = controller.createSession()
    session.showsPage(page("one"), placement!!)

    session.hide()
    session.loadUrl(page("two"), forceReload = false)
    // Right after a load while hidden, the session reports the page as not ready.
    assertEquals(false, (session as ExternalWebViewReadinessProbe).isContentReady())
    session.show(placement!!)
    awaitTrue("the page requested while hidden is shown") {
      session.isContentReady() && (session as ExternalWebViewCurrentUrlProvider).currentUrl() == page("two")
    }
    session.dispose()

    val second = controller.createSession()
    second.showsPage(page("three"), placement!!)
    second.dispose()
  }
}
