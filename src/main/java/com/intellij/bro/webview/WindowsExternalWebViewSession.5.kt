package com.intellij.bro.webview

import com.intellij.bro.isBroPerfStatsEnabled
import com.sun.jna.Memory
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.platform.win32.Ole32
import com.sun.jna.ptr.PointerByReference
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

internal class WindowsExternalWebViewSession : ExternalWebViewSession, ExternalWebViewReadinessProbe, ExternalWebViewCurrentUrlProvider, ExternalWebViewLiveUrlProvider {
  private val disposed = AtomicBoolean(false)

  private val staShutdown = AtomicBoolean(false)

  @Volatile
  private var pendingUrl: String? = null

  @Volatile
  private var lastCommittedUrl: String? = null

  @Volatile
  private var webViewPtr: Pointer? = null

  @Volatile
  private var contentReady = false

  @Volatile
  private var hasCommittedContent = false

  @Volatile
  private var controllerGeneration = 0

  /**
   * Swapped as a whole object, while its fields are changed in place by callbacks and probes.
   */
  @Volatile
  private var navigationTrace = NavigationTrace(
    controllerGeneration = controllerGeneration,
  )

  private fun createDomContentLoadedCallback(): ComCallbackHandle {
    val callback = object : StdCallDomContentLoadedInvoke {
      override fun invoke(thisPtr: Pointer?, sender: Pointer?, args: Pointer?): Int {
        // Every path returns 0, so a Kotlin exception never crosses back into the native caller.
        // Failures are only logged.
        return try {
          // Null when args are absent or the getter fails. Such an event never rotates the trace
          // by ID.
          val navigationId = args?.let { readLongEventArg(it, 3) }
          val trace = traceForNavigation(navigationId)
          trace.domContentLoadedAtMillis = System.currentTimeMillis()
          trace.domContentLoadedSeen = true
          if (isBroPerfStatsEnabled()) {
            LOG.info("WebView2 DOMContentLoaded [controllerGeneration=${trace.controllerGeneration}, navigationId=${trace.navigationId}].")
          }
          scheduleProbeOnSta(
            delayMs = 0L,
            operationName = "run DOMContentLoaded WebView2 probe",
            expectedControllerGeneration = trace.controllerGeneration,
            expectedNavigationId = trace.navigationId,
            phase = "DOMContentLoaded",
          )
          0
        }
        catch (failure: Throwable) {
          LOG.warn("WebView2 DOMContentLoaded callback failed.", failure)
          0
        }
      }
    }
    return createComCallbackPointer(callback, IID_DOM_CONTENT_LOADED_HANDLER)
  }

  private fun createProcessFailedCallback(): ComCallbackHandle {
    val callback = object : StdCallProcessFailedInvoke {
      override fun invoke(thisPtr: Pointer?, sender: Pointer?, args: Pointer?): Int {
        return try {
          // Passes the current trace's own ID, so a process failure never starts a new trace by
          // navigation ID. It still does so after a controller generation change.
          val trace = traceForNavigation(navigationTrace.navigationId)
          trace.processFailedKind = args?.let { readIntEventArg(it, 3) }
          trace.processFailedReason = args?.let(::readProcessFailedReason)
          LOG.warn(
            "WebView2 ProcessFailed " +
              "[controllerGeneration=${trace.controllerGeneration}, navigationId=${trace.navigationId}, " +
              "kind=${WindowsWebView2Diagnostics.describeProcessFailedKind(trace.processFailedKind ?: -1)}, " +
              "reason=${trace.processFailedReason?.let(WindowsWebView2Diagnostics::describeProcessFailedReason) ?: "unavailable"}]."
          )
          0
        }
        catch (failure: Throwable) {
          LOG.warn("WebView2 ProcessFailed callback failed.", failure)
          0
        }
      }
    }
    return createComCallbackPointer(callback, IID_PROCESS_FAILED_HANDLER)
  }

  private fun createAddScriptCompletedCallback(
    callbackFailure: AtomicReference<RuntimeException>,
    scriptIdRef: AtomicReference<String?>,
    onCompleted: () -> Unit,
  ): ComCallbackHandle {
    val callback = object : StdCallAddScriptCompletedInvoke {
      override fun invoke(thisPtr: Pointer?, errorCode: Int, id: Pointer?): Int {
        try {
          if (errorCode != 0) {
            callbackFailure.set(
              IllegalStateException(
                "ICoreWebView2.AddScriptToExecuteOnDocumentCreated completed with HRESULT " +
                  "${WebView2ControllerCreation.formatHResult(errorCode)}."
              )
            )
          }
          else {
            scriptIdRef.set(id?.getWideString(0))
          }
        }
        finally {
          // Runs in finally, so the waiter is released even when reading the script ID throws.
          onCompleted()
        }
        return 0
      }
    }
    return createComCallbackPointer(callback, IID_ADD_SCRIPT_COMPLETED_HANDLER)
  }

  private fun createExecuteScriptCompletedCallback(
    completionLatch: CountDownLatch,
    callbackFailure: AtomicReference<RuntimeException>,
    resultRef: AtomicReference<String?>,
  ): ComCallbackHandle {
    val callback = object : StdCallExecuteScriptCompletedInvoke {
      override fun invoke(thisPtr: Pointer?, errorCode: Int, resultObjectAsJson: Pointer?): Int {
        try {
          if (errorCode != 0) {
            callbackFailure.set(
              IllegalStateException(
                "ICoreWebView2.ExecuteScript completed with HRESULT ${WebView2ControllerCreation.formatHResult(errorCode)}."
              )
            )
          }
          else {
            resultRef.set(resultObjectAsJson?.getWideString(0))
          }
        }
        finally {
          // Counted down in finally, so waitForCompletionOnSta never waits for a callback that
          // threw.
          completionLatch.countDown()
        }
        return 0
      }
    }
    return createComCallbackPointer(callback, IID_EXECUTE_SCRIPT_COMPLETED_HANDLER)
  }

  private fun isNavigationCompletedSuccessfully(args: Pointer): Boolean {
    val successRef = Memory(4L)
    // Slot 3 is get_IsSuccess; the native BOOL is a 4-byte int.
    val hr = invokeComMethod(args, 3, successRef)
    if (hr != 0) {
      if (isBroPerfStatsEnabled()) {
        LOG.warn("ICoreWebView2NavigationCompletedEventArgs.get_IsSuccess failed with HRESULT ${WebView2ControllerCreation.formatHResult(hr)}.")
      }
      return false
    }
    return successRef.getInt(0L) != 0
  }

  private fun readWideStringProperty(interfacePtr: Pointer, getterSlot: Int): String? {
    return readWideStringGetterResult(interfacePtr, getterSlot)
  }

  private fun readCurrentSourceOnSta(webView: Pointer): String? {
    // A blank source is reported as no source at all.
    return readWideStringProperty(webView, 4)?.takeIf(String::isNotBlank)
  }

  private fun readWideStringGetterResult(interfacePtr: Pointer, getterSlot: Int): String? {
    val valueRef = PointerByReference()
    val hr = invokeComMethod(interfacePtr, getterSlot, valueRef)
    if (hr != 0) {
      if (isBroPerfStatsEnabled()) {
        LOG.warn("WebView2 getter at slot $getterSlot failed with HRESULT ${WebView2ControllerCreation.formatHResult(hr)}.")
      }
      return null
    }

    val valuePointer = valueRef.value ?: return null
    return try {
      valuePointer.getWideString(0)
    }
    finally {
      // The callee allocates the returned string, so the caller frees it. The text is first copied
      // into a Java String, and the free happens even if that copy throws.
      Ole32.INSTANCE.CoTaskMemFree(valuePointer)
    }
  }

  private fun readBooleanEventArg(interfacePtr: Pointer, getterSlot: Int): Boolean {
    val valueRef = Memory(4L)
    val hr = invokeComMethod(interfacePtr, getterSlot, valueRef)
    if (hr != 0) {
      if (isBroPerfStatsEnabled()) {
        LOG.warn("WebView2 BOOL event arg getter at slot $getterSlot failed with HRESULT ${WebView2ControllerCreation.formatHResult(hr)}.")
      }
      // A failed getter reads as false.
      return false
    }

    return valueRef.getInt(0L) != 0
  }

  /**
   * Returns null rather than 0 on a failed getter, so an unreadable value stays distinct from a
   * real 0.
   */
  private fun readIntEventArg(interfacePtr: Pointer, getterSlot: Int): Int? {
    val valueRef = Memory(Int.SIZE_BYTES.toLong())
    val hr = invokeComMethod(interfacePtr, getterSlot, valueRef)
    if (hr != 0) {
      if (isBroPerfStatsEnabled()) {
        LOG.warn("WebView2 INT event arg getter at slot $getterSlot failed with HRESULT ${WebView2ControllerCreation.formatHResult(hr)}.")
      }
      return null
    }

    return valueRef.getInt(0L)
  }

  private fun readLongEventArg(interfacePtr: Pointer, getterSlot: Int): Long? {
    val valueRef = Memory(Long.SIZE_BYTES.toLong())
    val hr = invokeComMethod(interfacePtr, getterSlot, valueRef)
    if (hr != 0) {
      if (isBroPerfStatsEnabled()) {
        LOG.warn("WebView2 LONG event arg getter at slot $getterSlot failed with HRESULT ${WebView2ControllerCreation.formatHResult(hr)}.")
      }
      return null
    }

    return valueRef.getLong(0L)
  }

  private fun readProcessFailedReason(args: Pointer): Int? {
    // Null when the args do not support this interface. The reason is then logged as unavailable,
    // and the queried pointer is released in finally.
    val args2 = queryInterface(args, IID_PROCESS_FAILED_ARGS2) ?: return null
    return try {
      readIntEventArg(args2, 4)
    }
    finally {
      releaseComPointer(args2)
    }
  }

  /**
   * A new trace starts when the controller generation has changed, or when both the stored and the
   * incoming navigation IDs are known and differ. For example, a trace for generation 2 with ID 5
   * is replaced by an event carrying ID 6. An event with a null ID keeps the trace, and a trace
   * with a null ID adopts the incoming one.
   */
  private fun traceForNavigation(navigationId: Long?): NavigationTrace {
    val currentTrace = navigationTrace
    val shouldRotate =
      currentTrace.controllerGeneration != controllerGeneration ||
      (navigationId != null && currentTrace.navigationId != null && currentTrace.navigationId != navigationId)

    if (shouldRotate) {
      val rotatedTrace = NavigationTrace(
        controllerGeneration = controllerGeneration,
        navigationId = navigationId,
        pendingUrl = pendingUrl ?: lastCommittedUrl,
        startedAtMillis = System.currentTimeMillis(),
      )
      navigationTrace = rotatedTrace
      return rotatedTrace
    }

    if (currentTrace.navigationId == null) {
      currentTrace.navigationId = navigationId
    }
    return currentTrace
  }

  private fun scheduleProbeOnSta(
    delayMs: Long,
    operationName: String,
    expectedControllerGeneration: Int,
    expectedNavigationId: Long?,
    phase: String,
  ) {
    diagnosticsScheduler.schedule(
      {
        // Checked on the scheduler thread before hopping to the STA, so no STA work is queued
        // after disposal or STA shutdown.
        if (!disposed.get() && !staShutdown.get()) {
          runCatching {
            runOnStaAndWait(operationName) {
              val trace = navigationTrace
              if (trace.controllerGeneration != expectedControllerGeneration) {
                return@runOnStaAndWait
              }

              // The trace may have rotated between scheduling and running, so the probe runs only
              // for the same generation and a matching navigation. A null ID on either side counts
              // as a match.
              if (expectedNavigationId == null || trace.navigationId == null || trace.navigationId == expectedNavigationId) {
                runDomProbeOnSta(phase)
              }
            }
          }.onFailure { failure ->
            perfWarn("Failed to execute scheduled WebView2 diagnostics phase '$phase'.", failure)
          }
        }
      },
      delayMs,
      TimeUnit.MILLISECONDS,
    )
  }

  private fun runDomProbeOnSta(phase: String) {
    val webView = webViewPtr ?: return
    // Captured before the script runs, so the result is written to this trace even if
    // navigationTrace is replaced meanwhile.
    val trace = navigationTrace
    val probeResult = runCatching {
      executeScriptOnSta(webView, WindowsEmbeddedWebContentProfile.buildDomProbeScript())
    }

    probeResult.onSuccess { rawResult ->
      val parseResult = WindowsWebView2Diagnostics.parseProbeResult(rawResult)
      trace.lastProbePhase = phase
      trace.lastProbeSummary = parseResult.describe()

      maybePromoteContentReadyFromProbe(parseResult)
      if (isBroPerfStatsEnabled()) {
        logNativeSurfaceStateOnSta("probe:$phase")
        LOG.info("WebView2 DOM probe [phase=$phase, controllerGeneration=${trace.controllerGeneration}, navigationId=${trace.navigationId}, summary=${parseResult.describe()}].")
        logViewportMismatchOnSta(parseResult)
      }
    }.onFailure { failure ->
      trace.lastProbePhase = phase
      trace.lastProbeSummary = "ExecuteScript failed: ${failure.message}"
      if (isBroPerfStatsEnabled()) {
        perfWarn(
          "WebView2 DOM probe failed [phase=$phase, controllerGeneration=${trace.controllerGeneration}, navigationId=${trace.navigationId}].",
          failure,
        )
      }
    }
  }

  private fun maybePromoteContentReadyFromProbe(parseResult: WebView2ProbeParseResult) {
    val probe = (parseResult as? WebView2ProbeParseResult.Success)?.probe ?: return
    // One-shot: only the first useful probe promotes readiness, and later probes leave the flags
    // and lastCommittedUrl alone.
    if (!probe.looksUseful() || contentReady) {
      return
    }

    contentReady = true
    hasCommittedContent = true
    // A missing or blank href keeps the previously committed URL.
    probe.href?.takeIf(String::isNotBlank)?.let { lastCommittedUrl = it }
    applyNativeVisibilityOnSta()
    if (isBroPerfStatsEnabled()) {
      LOG.info("Promoted WebView2 readiness from DOM probe [controllerGeneration=$controllerGeneration, navigationId=${navigationTrace.navigationId}, href=${probe.href ?: ""}].")
    }
  }

  private fun executeScriptOnSta(webView: Pointer, javaScript: String): String? {
    val completionLatch = CountDownLatch(1)
    val callbackFailure = AtomicReference<RuntimeException>()
    val resultRef = AtomicReference<String?>()
    var callbackHandle: ComCallbackHandle? = null

    try {
      callbackHandle = createExecuteScriptCompletedCallback(completionLatch, callbackFailure, resultRef)
      checkHResult(
        "ICoreWebView2.ExecuteScript",
        invokeComMethod(
          webView,
          29,
          WString(javaScript),
          callbackHandle.pointer,
        ),
      )
      waitForCompletionOnSta(completionLatch, operationName = "ExecuteScript")
      // A failed HRESULT reported by the callback is rethrown only after the wait, turning an
      // asynchronous error into an exception for the caller.
      callbackFailure.get()?.let { throw it }
      return resultRef.get()
    }
    finally {
      // Release depends on the latch, so it reflects whether the completion callback has run, even
      // when ExecuteScript or the wait failed.
      callbackHandle?.let { releaseCallbackHandleIfCompleted(completionLatch, it) }
    }
  }
}
