package com.intellij.bro.webview

import com.intellij.bro.isBroPerfStatsEnabled
import com.sun.jna.Memory
import com.sun.jna.Pointer
import com.sun.jna.WString

class WindowsExternalWebViewSession : ExternalWebViewSession, ExternalWebViewReadinessProbe, ExternalWebViewCurrentUrlProvider, ExternalWebViewLiveUrlProvider {
  @Volatile
  private var desiredVisible: Boolean = false

  @Volatile
  private var attachedParentWindowHandle: Long? = null

  @Volatile
  private var attachedHostViewHandle: Long? = null

  @Volatile
  private var pendingUrl: String? = null

  @Volatile
  private var lastCommittedUrl: String? = null

  @Volatile
  private var controllerPtr: Pointer? = null

  @Volatile
  private var webViewPtr: Pointer? = null

  @Volatile
  private var containerWindowHandle: Long? = null

  @Volatile
  private var containerGeneration: Int = 0

  @Volatile
  private var lastAppliedContainerBounds: RectSnapshot? = null

  @Volatile
  private var controllerGeneration: Int = 0

  @Volatile
  private var contentReady: Boolean = false

  @Volatile
  private var lastAppliedBounds: RectSnapshot? = null

  @Volatile
  private var navigationTrace: NavigationTrace = NavigationTrace(0)

  private val documentStartScriptIds = mutableListOf<String>()

  /**
   * Each id is removed separately, so one failed removal is logged and the rest are still tried.
   * With no WebView there is nothing to call, so the ids are only dropped. The list is always
   * emptied at the end, so no id is tried again on a later teardown.
   */
  private fun removeDocumentStartScriptOnSta() {
    val webView = webViewPtr
    if (webView == null) {
      documentStartScriptIds.clear()
      return
    }
    if (documentStartScriptIds.isEmpty()) {
      return
    }

    for (scriptId in documentStartScriptIds) {
      runCatching {
        checkHResult(
          methodName = "ICoreWebView2.RemoveScriptToExecuteOnDocumentCreated",
          hr = invokeComMethod(webView, 28, WString(scriptId)),
        )
        if (isBroPerfStatsEnabled()) {
          LOG.info("Removed WebView2 document-start script id=$scriptId during controller teardown.")
        }
      }.onFailure { failure ->
        perfWarn("Failed to remove WebView2 document-start script id=$scriptId.", failure)
      }
    }
    documentStartScriptIds.clear()
  }

  private fun logViewportMismatchOnSta(parsed: WebView2ProbeParseResult) {
    val success = parsed as? WebView2ProbeParseResult.Success ?: return
    val probe = success.probe ?: return
    val containerHwnd = containerWindowHandle ?: return
    val client = queryContainerClientRect(containerHwnd) ?: return
    val clientWidth = client.right - client.left
    val clientHeight = client.bottom - client.top
    // An empty or inverted client rect is skipped, so the ratios below never divide by zero.
    if (clientWidth <= 0 || clientHeight <= 0) {
      return
    }

    val widthRatio = probe.windowInnerWidth.toDouble() / clientWidth.toDouble()
    val heightRatio = probe.windowInnerHeight.toDouble() / clientHeight.toDouble()
    val visualWidthRatio = if (probe.visualViewportWidth > 0) probe.visualViewportWidth.toDouble() / clientWidth.toDouble() else null
    val visualHeightRatio = if (probe.visualViewportHeight > 0) probe.visualViewportHeight.toDouble() / clientHeight.toDouble() else null
    // A mismatch is any ratio outside 0.67..1.5. For example, windowInner 1600 over a client width
    // of 800 gives 2.00 and is flagged. Visual viewport ratios count only when the probe reported
    // a positive size.
    val mismatch = widthRatio > 1.5 || widthRatio < 0.67 || heightRatio > 1.5 || heightRatio < 0.67 ||
                   visualWidthRatio != null && (visualWidthRatio > 1.5 || visualWidthRatio < 0.67) ||
                   visualHeightRatio != null && (visualHeightRatio > 1.5 || visualHeightRatio < 0.67)
    if (mismatch && isBroPerfStatsEnabled()) {
      LOG.warn(
        "WebView2 viewport/client mismatch detected " +
        "[controllerGeneration=$controllerGeneration, navigationId=${navigationTrace.navigationId}, " +
        "client=${clientWidth}x${clientHeight}, " +
        "windowInner=${probe.windowInnerWidth}x${probe.windowInnerHeight}, " +
        "visualViewport=${probe.visualViewportWidth}x${probe.visualViewportHeight}, " +
        "dpr=${probe.devicePixelRatio}, widthRatio=${"%.2f".format(widthRatio)}, " +
        "heightRatio=${"%.2f".format(heightRatio)}, " +
        "visualWidthRatio=${visualWidthRatio?.let { "%.2f".format(it) } ?: "n/a"}, " +
        "visualHeightRatio=${visualHeightRatio?.let { "%.2f".format(it) } ?: "n/a"}].",
      )
    }
  }

  private fun logNativeSurfaceStateOnSta(reason: String) {
    val nativeContainerWindowHandle = containerWindowHandle
    val nativeControllerPtr = controllerPtr
    val nativeWebViewPtr = webViewPtr
    // Prefers the live source read from the WebView, then the last committed URL, then the pending
    // one.
    val currentUrl = nativeWebViewPtr?.let(::readCurrentSourceOnSta) ?: lastCommittedUrl ?: pendingUrl
    val containerClientRect = nativeContainerWindowHandle
      ?.let(::queryContainerClientRect)
      ?.let { rect -> RectSnapshot(rect) }

    if (isBroPerfStatsEnabled()) {
      LOG.info(
        "WebView2 native surface state [reason=$reason, controllerGeneration=$controllerGeneration, " +
        "containerGeneration=$containerGeneration, desiredVisible=$desiredVisible, contentReady=$contentReady, " +
        "controllerPresent=${nativeControllerPtr != null}, webViewPresent=${nativeWebViewPtr != null}, " +
        "containerHwnd=${nativeContainerWindowHandle?.let { "0x${it.toString(16)}" } ?: "none"}, " +
        "hostHwnd=${attachedHostViewHandle?.let { "0x${it.toString(16)}" } ?: "none"}, " +
        "parentHwnd=${attachedParentWindowHandle?.let { "0x${it.toString(16)}" } ?: "none"}, " +
        "containerBounds=$lastAppliedContainerBounds, controllerBounds=$lastAppliedBounds, " +
        "clientRect=$containerClientRect, currentUrl=${currentUrl.orEmpty()}].",
      )
    }
  }

  private fun logControllerStateOnSta(reason: String) {
    // Does nothing without a controller. Each of the three reads can be null on its own, and the
    // log shows those values as they are.
    val nativeControllerPtr = controllerPtr ?: return
    val bounds = readControllerBoundsOnSta(nativeControllerPtr)
    val visible = readControllerVisibilityOnSta(nativeControllerPtr)
    val zoomFactor = readControllerZoomFactorOnSta(nativeControllerPtr)

    if (isBroPerfStatsEnabled()) {
      LOG.info(
        "WebView2 controller state [reason=$reason, controllerGeneration=$controllerGeneration, " +
        "bounds=$bounds, isVisible=$visible, zoomFactor=${zoomFactor?.let { "%.4f".format(it) } ?: "unavailable"}].",
      )
    }
  }

  /**
   * Any non-zero HRESULT is logged when perf stats are on and yields null instead of throwing.
   */
  private fun readControllerBoundsOnSta(nativeControllerPtr: Pointer): RectSnapshot? {
    val boundsRef = WinRectByReference()
    val hr = invokeComMethod(nativeControllerPtr, 5, boundsRef)
    if (hr != 0) {
      if (isBroPerfStatsEnabled()) {
        LOG.warn(
          "ICoreWebView2Controller.get_Bounds failed with HRESULT ${WebView2ControllerCreation.formatHResult(hr)}.",
        )
      }
      return null
    }
    // Copies the rect the COM call wrote back into the struct fields before they are read.
    boundsRef.read()
    return RectSnapshot(boundsRef.left, boundsRef.top, boundsRef.right, boundsRef.bottom)
  }

  private fun readControllerVisibilityOnSta(nativeControllerPtr: Pointer): Boolean? {
    // Four bytes receive an int flag; any non-zero value means visible.
    val isVisibleRef = Memory(4)
    val hr = invokeComMethod(nativeControllerPtr, 3, isVisibleRef)
    if (hr != 0) {
      if (isBroPerfStatsEnabled()) {
        LOG.warn(
          "ICoreWebView2Controller.get_IsVisible failed with HRESULT ${WebView2ControllerCreation.formatHResult(hr)}.",
        )
      }
      return null
    }
    return isVisibleRef.getInt(0) != 0
  }

  private fun readControllerZoomFactorOnSta(nativeControllerPtr: Pointer): Double? {
    // Eight bytes receive the zoom factor as a native double.
    val zoomFactorRef = Memory(8)
    val hr = invokeComMethod(nativeControllerPtr, 7, zoomFactorRef)
    if (hr != 0) {
      if (isBroPerfStatsEnabled()) {
        LOG.warn(
          "ICoreWebView2Controller.get_ZoomFactor failed with HRESULT ${WebView2ControllerCreation.formatHResult(hr)}.",
        )
      }
      return null
    }
    return zoomFactorRef.getDouble(0)
  }

  /**
   * Creates a child window of the given parent at position 0,0 with zero size. Throws if no handle
   * comes back.
   */
  private fun createContainerWindow(parentHwnd: Long): Long {
    // WS_CHILD | WS_CLIPSIBLINGS | WS_CLIPCHILDREN
    val styleFlags = 0x46000000
    val handle = WebView2WindowHostLib.INSTANCE.CreateWindowExW(
      0,
      WString("Static"),
      null,
      styleFlags,
      0,
      0,
      0,
      0,
      Pointer(parentHwnd),
      null,
      null,
      null,
    )
    // A null pointer and a zero handle are both treated as failure.
    val hwnd = handle?.let(Pointer::nativeValue) ?: 0L
    if (hwnd == 0L) {
      error("CreateWindowExW failed while creating the owned WebView2 container for parent 0x${parentHwnd.toString(16)}.")
    }
    return hwnd
  }

  private fun requireContainerWindowHandle(): Long {
    // Throws IllegalStateException when no container exists, instead of returning null.
    return containerWindowHandle ?: error("Owned WebView2 container HWND is unavailable on the STA thread.")
  }

  private fun showContainerOnSta() {
    // Does nothing when no container exists.
    val nativeContainerWindowHandle = containerWindowHandle ?: return
    WebView2WindowHostLib.INSTANCE.ShowWindow(Pointer(nativeContainerWindowHandle), 4)
  }
}
