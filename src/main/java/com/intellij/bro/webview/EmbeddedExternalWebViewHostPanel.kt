/*
 * Computes where a native web view should sit over this heavyweight AWT panel and reports each
 * change through onPlacementChanged. Panel and window listeners, addNotify, updateComposeSize and
 * the retry timer all call publishPlacement. publishPlacement builds a placement with
 * currentPlacement and calls the callback only when the result differs from lastPlacement.
 * currentPlacement needs the panel shown, a positive compose size, screen locations and native
 * handles; when a window location or handle is missing it starts a 100 ms retry timer. The logging
 * helpers keep the last message in a field, so a repeated message is not logged again.
 */
package com.intellij.bro.webview

import com.intellij.bro.isBroPerfStatsEnabled
import com.intellij.openapi.diagnostic.Logger
import java.awt.Color
import java.awt.Dimension
import java.awt.Frame
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Panel
import java.awt.RenderingHints
import java.awt.Window
import java.awt.event.ComponentEvent
import java.awt.event.HierarchyEvent
import javax.swing.SwingUtilities
import javax.swing.Timer
import kotlin.math.max

internal val EMBED_LOG = Logger.getInstance("com.intellij.bro.simulations.ShortVideoEmbeddedHost")

class EmbeddedExternalWebViewHostPanel : Panel() {
  // Receives a placement only when it differs from the previous one; null means there is currently
  // no usable placement.
  var onPlacementChanged: (ExternalWebViewPlacement?) -> Unit = {}

  private val platform = ExternalWebViewPlatform.current()
  private var lastPlacement: ExternalWebViewPlacement? = null
  private var lastPlacementFailureReason: String? = null
  private var trackedWindow: Window? = null
  private var lastEmbeddingMode: String? = null
  // Set only by updateComposeSize; a placement needs both dimensions to be positive, so it stays
  // null until the first call.
  private var composeSize: Dimension? = null
  // Non-null while a retry is pending, so at most one timer runs per panel.
  private var nativeHandleRetryTimer: Timer? = null
  private var lastParentHandleSource: String? = null
  private var loggedMacOsHostViewFallback: Boolean = false
  private var overlayText: String? = null

  // Added to both the panel and the tracked window, so moving or resizing the window also
  // republishes.
  private val componentListener = object : java.awt.event.ComponentAdapter() {
    override fun componentMoved(e: ComponentEvent) = publishPlacement()

    override fun componentResized(e: ComponentEvent) = publishPlacement()

    override fun componentShown(e: ComponentEvent) = publishPlacement()

    override fun componentHidden(e: ComponentEvent) = publishPlacement()
  }

  private val hierarchyListener = java.awt.event.HierarchyListener {
    // Only displayability and showing changes matter here; the ancestor window is looked up again
    // because the panel may have moved to another window.
    if (it.changeFlags and HierarchyEvent.DISPLAYABILITY_CHANGED.toLong() != 0L || it.changeFlags and HierarchyEvent.SHOWING_CHANGED.toLong() != 0L) {
      refreshTrackedWindow()
      publishPlacement()
    }
  }

  private val windowStateListener = java.awt.event.WindowStateListener { publishPlacement() }

  init {
    // Fully transparent, so the panel shows nothing of its own unless overlay text is set.
    background = java.awt.Color(0, 0, 0, 0)
    isFocusable = false
    ignoreRepaint = false
    addComponentListener(componentListener)
    addHierarchyListener(hierarchyListener)
  }

  override fun paint(g: Graphics) {
    val text = overlayText ?: return
    val g2 = g.create() as Graphics2D
    g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
    g2.color = Color(8, 8, 8, 232)
    g2.fillRect(0, 0, width, height)
    g2.color = Color(255, 255, 255, 236)
    val metrics = g2.fontMetrics
    // Centers the text horizontally, for example width 400 and text width 100 give x = 150; a text
    // wider than the panel is pinned at x = 16.
    val x = ((width - metrics.stringWidth(text)) / 2).coerceAtLeast(16)
    val y = (height / 2 + metrics.ascent / 2).coerceAtLeast(metrics.height)
    g2.drawString(text, x, y)
    g2.dispose()
  }

  // AWT's default update clears the background before painting; routing straight to paint skips
  // that clear.
  override fun update(g: Graphics) = paint(g)

  override fun addNotify() {
    super.addNotify()
    refreshTrackedWindow()
    publishPlacement()
  }

  override fun removeNotify() {
    // The timer is stopped first so a pending tick cannot publish a placement after the panel is
    // removed.
    nativeHandleRetryTimer?.stop()
    nativeHandleRetryTimer = null
    publishPlacement(null)
    detachTrackedWindow()
    super.removeNotify()
  }

  /**
   * Stops publishing for good when the panel's owner goes away: the retry timer stops, the
   * listener is dropped and the window is no longer tracked.
   */
  fun shutdown() {
    nativeHandleRetryTimer?.stop()
    nativeHandleRetryTimer = null
    // Later publishes reach a no-op, and clearing lastPlacement means a newly assigned callback
    // still gets the next placement.
    onPlacementChanged = {}
    lastPlacement = null
    detachTrackedWindow()
  }

  fun updateComposeSize(width: Int, height: Int) {
    val nextSize = Dimension(width, height)
    // Dimension equality compares width and height, so an unchanged size does not trigger a
    // republish.
    if (composeSize == nextSize) {
      return
    }
    composeSize = nextSize
    publishPlacement()
  }

  // The default argument is evaluated on each call, so callers without an argument always get a
  // freshly computed placement.
  fun publishPlacement(placementOverride: ExternalWebViewPlacement? = currentPlacement()) {
    if (placementOverride == lastPlacement) {
      return
    }
    if (placementOverride != null) {
      // Clearing the reason lets the same failure be logged again if it happens later.
      lastPlacementFailureReason = null
      if (isBroPerfStatsEnabled()) {
        EMBED_LOG.info(
          "Short-video embedded-browser placement published: " +
          "bounds=${placementOverride.bounds}, " +
          "screenBounds=${placementOverride.screenBounds}, " +
          "parentWindowHandle=0x${placementOverride.parentWindowHandle?.toString(16)}, " +
          "hostViewHandle=0x${placementOverride.hostViewHandle?.toString(16)}"
        )
      }
    }
    lastPlacement = placementOverride
    onPlacementChanged(placementOverride)
  }

  fun currentPlacementSnapshot(): ExternalWebViewPlacement? {
    return currentPlacement()
  }

  fun isComposeSurfaceRealized(): Boolean {
    val targetSize = composeSize ?: return false
    // False until updateComposeSize has been called; true only once the AWT size matches the
    // requested size exactly.
    return size.width == targetSize.width && size.height == targetSize.height
  }

  /**
   * Sets the text painted centered over a dark backdrop covering this panel; `null` removes the overlay.
   */
  fun setOverlayText(text: String?) {
    if (overlayText == text) {
      return
    }
    overlayText = text
    repaint()
  }

  private fun currentPlacement(): ExternalWebViewPlacement? {
    // The order of these checks decides which reason is logged when several hold at once.
    if (!isDisplayable || !isShowing || isAncestorMinimized()) {
      logPlacementUnavailable(
        if (!isDisplayable) "host panel is not displayable"
        else if (!isShowing) "host panel is not showing"
        else "ancestor window is minimized"
      )
      return null
    }
    val readySize = composeSize?.takeIf { it.width > 0 && it.height > 0 }
    if (readySize == null) {
      logPlacementUnavailable("composeSize is not ready yet: $composeSize")
      return null
    }
    // locationOnScreen throws when the component is not on screen; runCatching turns that into a
    // null result.
    val hostLocationOnScreen = runCatching { locationOnScreen }.getOrNull() ?: run {
      logPlacementUnavailable("host panel locationOnScreen is unavailable")
      return null
    }
    // Falls back to a fresh ancestor lookup when no window is being tracked yet.
    val trackedWindow = trackedWindow ?: SwingUtilities.getWindowAncestor(this)
    val windowLocation = trackedWindow?.let { runCatching { it.locationOnScreen }.getOrNull() }
    if (trackedWindow == null || windowLocation == null) {
      logPlacementUnavailable("ancestor window locationOnScreen is unavailable")
      scheduleNativeHandleRetry()
      return null
    }
    val hostViewHandle = NativeWindowHandleLocator.viewHandle(this)
    if (hostViewHandle == null) {
      // On macOS a missing view handle is tolerated; on other platforms the attempt fails and a
      // retry is scheduled.
      if (platform != ExternalWebViewPlatform.MACOS) {
        logPlacementUnavailable("native host NSView handle is unavailable")
        scheduleNativeHandleRetry()
        return null
      }
      logMacOsHostViewFallback()
    }
    val windowHandle = NativeWindowHandleLocator.componentHandle(trackedWindow)
    // Priority: the ancestor window handle, then the host view handle on macOS, then null on
    // macOS; on other platforms the attempt fails.
    val parentWindowHandle = when {
      windowHandle != null -> {
        logParentHandleSource("ancestor window handle", windowHandle)
        windowHandle
      }
      platform == ExternalWebViewPlatform.MACOS && hostViewHandle != null -> {
        if (isBroPerfStatsEnabled()) {
          EMBED_LOG.info(
            "Short-video embedded-browser placement falling back to the host NSView handle on macOS because the ancestor window handle is unavailable."
          )
        }
        logParentHandleSource("host NSView handle fallback", hostViewHandle)
        hostViewHandle
      }
      platform == ExternalWebViewPlatform.MACOS -> null
      else -> {
        logPlacementUnavailable(
          "native parent window handle is unavailable " +
          "(windowHandle=$windowHandle, hostViewHandle=$hostViewHandle)"
        )
        scheduleNativeHandleRetry()
        return null
      }
    }
    // On macOS the placement is still produced in this case, with a null parent handle.
    if (platform == ExternalWebViewPlatform.MACOS && windowHandle == null && hostViewHandle == null) {
      logMacOsWindowResolutionFallback()
    }
    val insets = trackedWindow.insets
    // If the calculator returns null, the embedding mode is not logged and no placement is
    // produced.
    val placement = EmbeddedExternalWebViewPlacementCalculator.calculate(
      hostLocationOnScreen = hostLocationOnScreen,
      composeSize = readySize,
      windowLocationOnScreen = windowLocation,
      windowInsets = insets,
      parentWindowHandle = parentWindowHandle,
      hostViewHandle = hostViewHandle,
      contentScale = currentContentScale()
    ) ?: return null
    logEmbeddingMode()
    return placement
  }

  private fun logPlacementUnavailable(reason: String) {
    // Consecutive identical reasons are logged only once.
    if (lastPlacementFailureReason == reason) {
      return
    }
    lastPlacementFailureReason = reason
    if (isBroPerfStatsEnabled()) {
      EMBED_LOG.info("Short-video embedded-browser placement unavailable: $reason")
    }
  }

  private fun logParentHandleSource(source: String, handle: Long) {
    val message = "$source=0x${handle.toString(16)}"
    if (lastParentHandleSource == message) {
      return
    }
    lastParentHandleSource = message
    if (isBroPerfStatsEnabled()) {
      EMBED_LOG.info("Short-video embedded-browser using native parent handle from $message")
    }
  }

  private fun logMacOsWindowResolutionFallback() {
    val message = "active NSApplication window fallback"
    if (lastParentHandleSource == message) {
      return
    }
    lastParentHandleSource = message
    if (isBroPerfStatsEnabled()) {
      EMBED_LOG.info(
        "Short-video embedded-browser will resolve the target macOS window from NSApplication at show time because neither the ancestor window handle nor the host NSView handle is available yet."
      )
    }
  }

  private fun logMacOsHostViewFallback() {
    if (loggedMacOsHostViewFallback) {
      return
    }
    loggedMacOsHostViewFallback = true
    if (isBroPerfStatsEnabled()) {
      EMBED_LOG.info(
        "Short-video embedded-browser placement is proceeding without a host NSView handle on macOS; " +
        "the native backend will attach via the ancestor window contentView or the active NSApplication window."
      )
    }
  }

  private fun scheduleNativeHandleRetry() {
    if (nativeHandleRetryTimer != null) {
      return
    }
    // Ticks every 100 ms until a placement is available or the panel stops being displayable; a
    // tick that still fails for any reason just waits for the next tick.
    nativeHandleRetryTimer = Timer(100) {
      if (!isDisplayable) {
        nativeHandleRetryTimer?.stop()
        nativeHandleRetryTimer = null
        return@Timer
      }
      val placement = currentPlacement() ?: return@Timer
      nativeHandleRetryTimer?.stop()
      nativeHandleRetryTimer = null
      // The computed placement is passed in directly, so it is not computed a second time.
      publishPlacement(placement)
    }.apply {
      isRepeats = true
      start()
    }
  }

  private fun currentContentScale(): Double {
    val transform = graphicsConfiguration?.defaultTransform
    // Takes the larger axis scale, so scaleX 1.25 and scaleY 1.5 give 1.5; with no graphics
    // configuration the scale is 1.0.
    return max(transform?.scaleX ?: 1.0, transform?.scaleY ?: 1.0)
  }

  private fun logEmbeddingMode() {
    // Logged only once per panel, since the field never changes back.
    if (lastEmbeddingMode == "embedded") {
      return
    }
    lastEmbeddingMode = "embedded"
    if (isBroPerfStatsEnabled()) {
      EMBED_LOG.info(
        "Short-video host attached the native embedded-browser backend to the ancestor IDE window using card-relative placement."
      )
    }
  }

  private fun refreshTrackedWindow() {
    val nextWindow = SwingUtilities.getWindowAncestor(this)
    // If the window is unchanged, it returns early so listeners are not registered twice.
    if (trackedWindow == nextWindow) {
      return
    }
    // Detaching first removes the listeners and guard from the old window before the new one is
    // tracked.
    detachTrackedWindow()
    trackedWindow = nextWindow
    nextWindow?.addWindowStateListener(windowStateListener)
    nextWindow?.addComponentListener(componentListener)
    nextWindow?.let(WindowsEmbeddedWebViewFocusGuard::register)
  }

  private fun detachTrackedWindow() {
    // Mirrors the registrations made in refreshTrackedWindow.
    trackedWindow?.let(WindowsEmbeddedWebViewFocusGuard::unregister)
    trackedWindow?.removeWindowStateListener(windowStateListener)
    trackedWindow?.removeComponentListener(componentListener)
    trackedWindow = null
  }

  private fun isAncestorMinimized(): Boolean {
    val frame = trackedWindow as? Frame ?: return false
    // Only a Frame is checked for the ICONIFIED bit; any other window type, or no tracked window,
    // counts as not minimized.
    return frame.extendedState and Frame.ICONIFIED != 0
  }

}
