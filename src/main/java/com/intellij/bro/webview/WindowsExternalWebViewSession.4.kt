package com.intellij.bro.webview

import com.intellij.bro.isBroPerfStatsEnabled
import com.sun.jna.Callback
import com.sun.jna.Memory
import com.sun.jna.Pointer

class WindowsExternalWebViewSession : ExternalWebViewSession, ExternalWebViewReadinessProbe, ExternalWebViewCurrentUrlProvider, ExternalWebViewLiveUrlProvider {
  @Volatile
  private var pendingUrl: String? = null
  @Volatile
  private var lastCommittedUrl: String? = null
  @Volatile
  private var webViewPtr: Pointer? = null
  @Volatile
  private var contentReady: Boolean = false
  @Volatile
  private var hasCommittedContent: Boolean = false
  @Volatile
  private var navigationCompletedHandler: ComCallbackHandle? = null
  @Volatile
  private var navigationCompletedToken: Memory? = null
  @Volatile
  private var navigationStartingHandler: ComCallbackHandle? = null
  @Volatile
  private var navigationStartingToken: Memory? = null
  @Volatile
  private var contentLoadingHandler: ComCallbackHandle? = null
  @Volatile
  private var contentLoadingToken: Memory? = null
  @Volatile
  private var domContentLoadedHandler: ComCallbackHandle? = null
  @Volatile
  private var domContentLoadedToken: Memory? = null
  @Volatile
  private var processFailedHandler: ComCallbackHandle? = null
  @Volatile
  private var processFailedToken: Memory? = null
  @Volatile
  private var controllerGeneration: Int = 0
  @Volatile
  private var navigationTrace: NavigationTrace = NavigationTrace(controllerGeneration = 0)

  /**
   * Unregisters any previous registration first, so calling this again replaces the handler
   * instead of leaking it.
   */
  private fun registerNavigationStartingOnSta(webView: Pointer) {
    unregisterNavigationStartingOnSta()

    // Receives the event registration token written by the add_* call.
    val token = Memory(8L)
    val handler = createNavigationStartingCallback()
    // If the add call fails, the handler is released and the fields keep their old (cleared)
    // values; they are only set after a successful add.
    try {
      checkHResult(
        "ICoreWebView2.add_NavigationStarting",
        invokeComMethod(webView, 7, handler.pointer, token),
      )
    }
    catch (e: Throwable) {
      releaseCallbackHandle(handler)
      throw e
    }

    navigationStartingHandler = handler
    navigationStartingToken = token
  }

  /**
   * With no webView there is nothing to call remove on, so only the references are dropped.
   */
  private fun unregisterNavigationStartingOnSta() {
    val webView = webViewPtr ?: run {
      navigationStartingHandler = null
      navigationStartingToken = null
      return
    }
    // The remove slot is always the add slot plus one (7 → 8 here).
    unregisterStandardHandler(
      interfacePtr = webView,
      token = navigationStartingToken,
      removeSlot = 8,
      removeMethodName = "ICoreWebView2.remove_NavigationStarting",
      handler = navigationStartingHandler,
      failureMessage = "Failed to remove WebView2 NavigationStarting handler.",
      perfOnly = true,
    )
    navigationStartingHandler = null
    navigationStartingToken = null
  }

  private fun registerContentLoadingOnSta(webView: Pointer) {
    unregisterContentLoadingOnSta()

    val token = Memory(8L)
    val handler = createContentLoadingCallback()
    try {
      checkHResult(
        "ICoreWebView2.add_ContentLoading",
        invokeComMethod(webView, 9, handler.pointer, token),
      )
    }
    catch (e: Throwable) {
      releaseCallbackHandle(handler)
      throw e
    }

    contentLoadingHandler = handler
    contentLoadingToken = token
  }

  private fun unregisterContentLoadingOnSta() {
    val webView = webViewPtr ?: run {
      contentLoadingHandler = null
      contentLoadingToken = null
      return
    }
    unregisterStandardHandler(
      interfacePtr = webView,
      token = contentLoadingToken,
      removeSlot = 10,
      removeMethodName = "ICoreWebView2.remove_ContentLoading",
      handler = contentLoadingHandler,
      failureMessage = "Failed to remove WebView2 ContentLoading handler.",
      perfOnly = true,
    )
    contentLoadingHandler = null
    contentLoadingToken = null
  }

  private fun registerNavigationCompletedOnSta(webView: Pointer) {
    unregisterNavigationCompletedOnSta()

    val token = Memory(8L)
    val handler = createNavigationCompletedCallback()
    try {
      checkHResult(
        "ICoreWebView2.add_NavigationCompleted",
        invokeComMethod(webView, 15, handler.pointer, token),
      )
    }
    catch (e: Throwable) {
      releaseCallbackHandle(handler)
      throw e
    }

    navigationCompletedHandler = handler
    navigationCompletedToken = token
  }

  private fun unregisterNavigationCompletedOnSta() {
    val webView = webViewPtr ?: run {
      navigationCompletedHandler = null
      navigationCompletedToken = null
      return
    }
    unregisterStandardHandler(
      interfacePtr = webView,
      token = navigationCompletedToken,
      removeSlot = 16,
      removeMethodName = "ICoreWebView2.remove_NavigationCompleted",
      handler = navigationCompletedHandler,
      failureMessage = "Failed to remove WebView2 NavigationCompleted handler.",
    )
    navigationCompletedHandler = null
    navigationCompletedToken = null
  }

  private fun registerProcessFailedOnSta(webView: Pointer) {
    unregisterProcessFailedOnSta()

    val token = Memory(8L)
    val handler = createProcessFailedCallback()
    try {
      checkHResult(
        "ICoreWebView2.add_ProcessFailed",
        invokeComMethod(webView, 25, handler.pointer, token),
      )
    }
    catch (e: Throwable) {
      releaseCallbackHandle(handler)
      throw e
    }

    processFailedHandler = handler
    processFailedToken = token
  }

  private fun unregisterProcessFailedOnSta() {
    val webView = webViewPtr ?: run {
      processFailedHandler = null
      processFailedToken = null
      return
    }
    unregisterStandardHandler(
      interfacePtr = webView,
      token = processFailedToken,
      removeSlot = 26,
      removeMethodName = "ICoreWebView2.remove_ProcessFailed",
      handler = processFailedHandler,
      failureMessage = "Failed to remove WebView2 ProcessFailed handler.",
      perfOnly = true,
    )
    processFailedHandler = null
    processFailedToken = null
  }

  /**
   * DOMContentLoaded lives on ICoreWebView2_2, so it is registered through a separate interface
   * pointer; when that interface is missing, registration is skipped without error.
   */
  private fun registerDomContentLoadedOnSta(webView: Pointer) {
    unregisterDomContentLoadedOnSta()

    val webView2 = queryInterface(webView, IID_WEBVIEW2_2) ?: run {
      if (isBroPerfStatsEnabled()) {
        LOG.warn("ICoreWebView2_2 is unavailable; DOMContentLoaded diagnostics will be skipped.")
      }
      return
    }
    try {
      val token = Memory(8L)
      val handler = createDomContentLoadedCallback()
      try {
        checkHResult(
          "ICoreWebView2_2.add_DOMContentLoaded",
          invokeComMethod(webView2, 64, handler.pointer, token),
        )
      }
      catch (e: Throwable) {
        releaseCallbackHandle(handler)
        throw e
      }

      domContentLoadedHandler = handler
      domContentLoadedToken = token
    }
    finally {
      releaseComPointer(webView2)
    }
  }

  private fun unregisterDomContentLoadedOnSta() {
    val webView = webViewPtr
    val handler = domContentLoadedHandler
    val token = domContentLoadedToken
    // Without a token nothing was registered, so no remove is attempted, but any handler is still
    // released below.
    if (webView != null && token != null) {
      val webView2 = queryInterface(webView, IID_WEBVIEW2_2)
      if (webView2 != null) {
        try {
          // A failed removal is only logged, so the handler release and field clearing still run.
          runCatching {
            checkHResult(
              "ICoreWebView2_2.remove_DOMContentLoaded",
              invokeComMethod(webView2, 65, token.getLong(0)),
            )
          }.onFailure { perfWarn("Failed to remove WebView2 DOMContentLoaded handler.", it) }
        }
        finally {
          releaseComPointer(webView2)
        }
      }
    }
    handler?.let(::releaseCallbackHandle)
    domContentLoadedHandler = null
    domContentLoadedToken = null
  }

  /**
   * Never throws on a failed remove; the failure is logged and the handler is released anyway.
   * Only NavigationCompleted leaves perfOnly false, so its failures are logged even with perf
   * stats off.
   */
  private fun unregisterStandardHandler(
    interfacePtr: Pointer,
    token: Memory?,
    removeSlot: Int,
    removeMethodName: String,
    handler: ComCallbackHandle?,
    failureMessage: String,
    perfOnly: Boolean = false,
  ) {
    if (token != null) {
      runCatching {
        checkHResult(
          removeMethodName,
          invokeComMethod(interfacePtr, removeSlot, token.getLong(0)),
        )
      }.onFailure {
        if (perfOnly) perfWarn(failureMessage, it) else LOG.warn(failureMessage, it)
      }
    }
    handler?.let(::releaseCallbackHandle)
  }

  private fun createNavigationStartingCallback(): ComCallbackHandle {
    val callback = object : StdCallNavigationStartingInvoke {
      override fun invoke(thisPtr: Pointer?, sender: Pointer?, args: Pointer?): Int {
        // Every path returns 0, so no exception escapes into the native caller; failures are only
        // logged.
        return try {
          val navigationId = args?.let { readLongEventArg(it, 9) }
          val startUrl = args?.let { readWideStringGetterResult(it, 3) }
          // Each NavigationStarting replaces the current trace; the later events look it up by
          // navigationId. The URL falls back from the event's URL to pendingUrl, then to
          // lastCommittedUrl.
          val trace = NavigationTrace(
            controllerGeneration = controllerGeneration,
            navigationId = navigationId,
            startUrl = startUrl ?: pendingUrl ?: lastCommittedUrl,
            navigationStartingAtMillis = System.currentTimeMillis(),
          )
          navigationTrace = trace
          if (isBroPerfStatsEnabled()) {
            LOG.info("WebView2 navigation starting [controllerGeneration=${trace.controllerGeneration}, navigationId=${trace.navigationId}, url=${trace.startUrl.orEmpty()}].")
          }
          0
        }
        catch (t: Throwable) {
          LOG.warn("WebView2 NavigationStarting callback failed.", t)
          0
        }
      }
    }
    return createComCallbackPointer(callback as Callback, IID_NAVIGATION_STARTING_HANDLER)
  }

  private fun createContentLoadingCallback(): ComCallbackHandle {
    val callback = object : StdCallContentLoadingInvoke {
      override fun invoke(thisPtr: Pointer?, sender: Pointer?, args: Pointer?): Int {
        return try {
          // ContentLoading reads navigationId and isErrorPage from different slots than
          // NavigationStarting and NavigationCompleted, so these indices are specific to each args
          // type.
          val navigationId = args?.let { readLongEventArg(it, 4) }
          val trace = traceForNavigation(navigationId)
          trace.contentLoadingAtMillis = System.currentTimeMillis()
          trace.contentLoadingSeen = true
          trace.contentLoadingIsErrorPage = args?.let { readBooleanEventArg(it, 3) }
          if (isBroPerfStatsEnabled()) {
            LOG.info("WebView2 ContentLoading [controllerGeneration=${trace.controllerGeneration}, navigationId=${trace.navigationId}, isErrorPage=${trace.contentLoadingIsErrorPage}].")
          }
          0
        }
        catch (t: Throwable) {
          LOG.warn("WebView2 ContentLoading callback failed.", t)
          0
        }
      }
    }
    return createComCallbackPointer(callback as Callback, IID_CONTENT_LOADING_HANDLER)
  }

  private fun createNavigationCompletedCallback(): ComCallbackHandle {
    val callback = object : StdCallNavigationCompletedInvoke {
      override fun invoke(thisPtr: Pointer?, sender: Pointer?, args: Pointer?): Int {
        return try {
          val navigationId = args?.let { readLongEventArg(it, 5) }
          val trace = traceForNavigation(navigationId)
          // Null args counts as a failed navigation.
          val isSuccess = args?.let { isNavigationCompletedSuccessfully(it) } == true
          trace.navigationCompletedAtMillis = System.currentTimeMillis()
          trace.navigationCompletedSuccess = isSuccess
          trace.webErrorStatus = args?.let { readIntEventArg(it, 4) }
          // Falls back to the start URL when there is no webView or the current source cannot be
          // read.
          trace.completedUrl = webViewPtr?.let { readCurrentSourceOnSta(it) } ?: trace.startUrl
          if (isSuccess) {
            // A failed or blank-URL navigation keeps the previous committed URL.
            lastCommittedUrl = trace.completedUrl?.takeIf { it.isNotBlank() } ?: lastCommittedUrl
          }
          // contentReady follows the latest navigation, while hasCommittedContent stays true after
          // the first success even if later navigations fail.
          contentReady = isSuccess
          if (isSuccess) {
            hasCommittedContent = true
          }
          if (!isSuccess) {
            LOG.warn("WebView2 navigation completed without success [controllerGeneration=${trace.controllerGeneration}, navigationId=${trace.navigationId}, webErrorStatus=${trace.webErrorStatus}, summary=${trace.describe()}].")
          }
          else {
            if (isBroPerfStatsEnabled()) {
              LOG.info("WebView2 navigation completed successfully [controllerGeneration=${trace.controllerGeneration}, navigationId=${trace.navigationId}, summary=${trace.describe()}].")
            }
            if (isBroPerfStatsEnabled()) {
              // The 400 ms DOM probe is scheduled only when perf stats are on and carries the
              // generation and navigationId it was scheduled for.
              scheduleProbeOnSta(
                delayMillis = 400,
                probeName = "run delayed WebView2 DOM probe",
                controllerGeneration = trace.controllerGeneration,
                navigationId = trace.navigationId,
                phaseLabel = "NavigationCompleted+400ms",
              )
            }
          }
          // Runs after contentReady is updated, on both success and failure, so visibility
          // reflects the new state.
          applyNativeVisibilityOnSta()
          0
        }
        catch (t: Throwable) {
          LOG.warn("WebView2 NavigationCompleted callback failed.", t)
          0
        }
      }
    }
    return createComCallbackPointer(callback as Callback, IID_NAVIGATION_COMPLETED_HANDLER)
  }
}
