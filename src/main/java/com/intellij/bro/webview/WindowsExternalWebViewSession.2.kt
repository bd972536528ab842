package com.intellij.bro.webview

import com.intellij.bro.isBroPerfStatsEnabled
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.ptr.PointerByReference
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

internal class WindowsExternalWebViewSession : ExternalWebViewSession, ExternalWebViewReadinessProbe, ExternalWebViewCurrentUrlProvider, ExternalWebViewLiveUrlProvider {
  private val disposed = AtomicBoolean(false)
  private val staShutdown = AtomicBoolean(false)
  private val staTasks = LinkedBlockingQueue<StaTask<*>>()

  /**
   * HWND of the IDE window hosting the embedded WebView, or `null` when
   * none is attached. Its focus restorer is unregistered on detach, and
   * queued focus restorations are dropped once it no longer matches.
   */
  @Volatile
  private var attachedParentWindowHandle: Long? = null

  /**
   * Thread id of the IDE window's owner thread that this session's STA
   * input queue is attached to. `null` means no attachment is in effect.
   */
  @Volatile
  private var inputAttachedOwnerThreadId: Int? = null

  @Volatile
  private var pendingUrl: String? = null

  @Volatile
  private var pendingForceReload: Boolean = false

  @Volatile
  private var lastCommittedUrl: String? = null

  @Volatile
  private var environmentPtr: Pointer? = null

  @Volatile
  private var controllerPtr: Pointer? = null

  @Volatile
  private var webViewPtr: Pointer? = null

  @Volatile
  private var contentReady: Boolean = false

  @Volatile
  private var hasCommittedContent: Boolean = false

  @Volatile
  private var desiredVisible: Boolean = false

  @Volatile
  private var controllerGeneration: Int = 0

  @Volatile
  private var containerGeneration: Int = 0

  @Volatile
  private var navigationTrace: NavigationTrace = NavigationTrace(generation = 0)

  /**
   * Must run on the STA thread. Idempotent. Calls
   * `AttachThreadInput(GetCurrentThreadId(), parentThreadId, true)` so that
   * win32 input state is shared between the STA thread and the thread that
   * owns [parentHwnd], then registers a focus restorer for [parentHwnd] with
   * [WindowsEmbeddedWebViewFocusGuard].
   *
   * Failures are not thrown: a zero owner thread id or a failed
   * `AttachThreadInput` is only logged in stats mode.
   */
  private fun attachStaInputToIdeWindowOnSta(parentHwnd: Long) {
    // Makes the call idempotent. Once an owner thread id is recorded, later calls neither
    // re-attach the input queue nor register a second restorer.
    if (inputAttachedOwnerThreadId != null) {
      return
    }
    val ownerThreadId = User32.INSTANCE.GetWindowThreadProcessId(WinDef.HWND(Pointer(parentHwnd)), null)
    if (ownerThreadId == 0) {
      if (isBroPerfStatsEnabled()) {
        LOG.warn(
          "GetWindowThreadProcessId returned 0 for IDE HWND 0x${parentHwnd.toString(16)}; " +
            "embedded WebView focus guard will be inert."
        )
      }
      return
    }
    val staThreadId = Kernel32.INSTANCE.GetCurrentThreadId()
    // When the STA thread already owns the IDE window, no `AttachThreadInput` call is made. The id
    // is still recorded and the restorer is still registered.
    if (staThreadId != ownerThreadId) {
      val attached = User32.INSTANCE.AttachThreadInput(
        WinDef.DWORD(staThreadId.toLong()),
        WinDef.DWORD(ownerThreadId.toLong()),
        true,
      )
      if (!attached) {
        val lastError = Native.getLastError()
        if (isBroPerfStatsEnabled()) {
          LOG.warn(
            "AttachThreadInput(sta=$staThreadId, ide=$ownerThreadId, attach=true) failed " +
              "(lastError=$lastError); embedded WebView focus guard may be inert."
          )
        }
        return
      }
      if (isBroPerfStatsEnabled()) {
        LOG.info(
          "Attached STA input queue (thread $staThreadId) to IDE HWND owner thread $ownerThreadId."
        )
      }
    }
    // The owner id is recorded only after attachment succeeds or is not needed. This way detach
    // only reverses an attachment that is really in effect.
    inputAttachedOwnerThreadId = ownerThreadId
    WindowsEmbeddedWebViewFocusGuard.registerFocusRestorer(parentHwnd) { hwnd ->
      postRestoreNativeFocusOnSta(hwnd)
    }
  }

  /**
   * Must run on the STA thread. Reverses [attachStaInputToIdeWindowOnSta]:
   * unregisters the [WindowsEmbeddedWebViewFocusGuard] restorer for
   * [attachedParentWindowHandle], clears [inputAttachedOwnerThreadId] and
   * calls `AttachThreadInput(threadId, parentThreadId, false)` (detach).
   */
  private fun detachStaInputFromIdeWindowOnSta() {
    // The restorer is unregistered before the owner-id check. It is removed even when attach
    // returned early without recording an id.
    val parentHwnd = attachedParentWindowHandle
    if (parentHwnd != null) {
      WindowsEmbeddedWebViewFocusGuard.unregisterFocusRestorer(parentHwnd)
    }
    val ownerThreadId = inputAttachedOwnerThreadId ?: return
    // The id is cleared before the detach call, so a failed detach is logged once and not retried.
    inputAttachedOwnerThreadId = null
    val staThreadId = Kernel32.INSTANCE.GetCurrentThreadId()
    // Mirrors attach. No input attachment was made when the STA thread is the owner thread.
    if (staThreadId == ownerThreadId) {
      return
    }
    val detached = User32.INSTANCE.AttachThreadInput(
      WinDef.DWORD(staThreadId.toLong()),
      WinDef.DWORD(ownerThreadId.toLong()),
      false,
    )
    if (!detached) {
      val lastError = Native.getLastError()
      if (isBroPerfStatsEnabled()) {
        LOG.warn(
          "AttachThreadInput(sta=$staThreadId, ide=$ownerThreadId, attach=false) failed " +
            "(lastError=$lastError)."
        )
      }
      return
    }
    if (isBroPerfStatsEnabled()) {
      LOG.info(
        "Detached STA input queue (thread $staThreadId) from IDE HWND owner thread $ownerThreadId."
      )
    }
  }

  /**
   * Posts a `SetFocus` on the IDE window to the STA thread without blocking.
   * Nothing is posted once the session is disposed or the STA has shut down,
   * and the task does nothing if [ideHwnd] is no longer the attached parent.
   */
  private fun postRestoreNativeFocusOnSta(ideHwnd: Long) {
    // Nothing is queued once no STA thread will drain the queue. The task repeats the disposed
    // check because it may run much later.
    if (disposed.get() || staShutdown.get()) return
    val task = StaTask<Unit> {
      if (disposed.get()) return@StaTask
      val current = attachedParentWindowHandle ?: return@StaTask
      // The attached parent can change between posting and running, and a stale window must not
      // get focus.
      if (current != ideHwnd) return@StaTask
      val result = User32.INSTANCE.SetFocus(WinDef.HWND(Pointer(ideHwnd)))
      if (result == null) {
        val lastError = Native.getLastError()
        if (isBroPerfStatsEnabled()) {
          LOG.warn(
            "STA SetFocus on IDE HWND 0x${ideHwnd.toString(16)} returned NULL (lastError=$lastError)."
          )
        }
      }
    }
    // `offer` on an unbounded `LinkedBlockingQueue` never blocks, so the focus guard's caller is
    // not stalled.
    staTasks.offer(task)
  }

  private fun ensureControllerOnSta(containerHwnd: Long) {
    if (controllerPtr != null) {
      return
    }
    // The environment must be created before any controller.
    val env = environmentPtr ?: error("WebView2 environment is unavailable on the STA thread.")
    val completionLatch = CountDownLatch(1)
    val callbackFailure = AtomicReference<RuntimeException?>()
    val callbackHandle = createControllerCreatedCallback(completionLatch, callbackFailure)
    try {
      val hr = invokeComMethod(
        env,
        3,
        WinDef.HWND(Pointer(containerHwnd)).pointer,
        callbackHandle.pointer,
      )
      checkHResult("ICoreWebView2Environment.CreateCoreWebView2Controller", hr)
      // The callback's failure is only read after the latch has counted down, so no result is
      // lost.
      waitForCompletionOnSta(completionLatch, "CreateCoreWebView2Controller")
      callbackFailure.get()?.let { throw it }
      // Each successful creation bumps `controllerGeneration` and restarts `navigationTrace`.
      // Later traces and logs then tell controllers apart. Scripts and the user agent are set
      // here, before any navigation.
      webViewPtr?.let { freshWebView ->
        controllerGeneration += 1
        navigationTrace = NavigationTrace(controllerGeneration)
        configureFreshWebViewOnSta(freshWebView)
        registerDiagnosticsHandlersOnSta(freshWebView)
      }
    }
    finally {
      // Runs on both the success and the failure path.
      releaseCallbackHandleIfCompleted(completionLatch, callbackHandle)
    }
    // Checked after the callback handle has been dealt with in `finally`.
    if (controllerPtr == null || webViewPtr == null) {
      error(
        "WebView2 controller creation completed without a usable controller/webview pair (" +
          WebView2ControllerCreation.describe(
            WebView2ControllerCreationResult(
              startedHr = 0,
              controllerPtr = controllerPtr,
              completedHr = 0,
              webViewPtr = webViewPtr,
            )
          ) +
          ")."
      )
    }
    if (isBroPerfStatsEnabled()) {
      LOG.info(
        "WebView2 controller attached to owned container 0x${containerHwnd.toString(16)} " +
          "(controllerGeneration=$controllerGeneration, containerGeneration=$containerGeneration)."
      )
    }
  }

  private fun flushPendingUrlOnSta() {
    val queuedUrl = pendingUrl ?: return
    val wv = webViewPtr ?: return
    // On a forced load, the document-start scripts are reinstalled whether the load ends up as a
    // reload or a navigate.
    if (pendingForceReload) {
      reinstallDocumentStartScriptsOnSta(wv)
    }
    // Reload is used only when forced and the page already shows the queued URL. Any other case
    // navigates, even if forced.
    val shouldReloadCurrentDocument = pendingForceReload && currentUrlMatchesOnSta(wv, queuedUrl)
    if (shouldReloadCurrentDocument) {
      reloadOnSta(wv, queuedUrl)
    }
    else {
      navigateOnSta(wv, queuedUrl)
    }
    // Cleared only after Navigate or Reload returns. If either throws, the URL and the force flag
    // stay pending.
    pendingUrl = null
    pendingForceReload = false
  }

  private fun navigateOnSta(webView: Pointer, url: String) {
    // If the view should be visible and already shows committed content, the old surface stays on
    // screen during the load. Otherwise `contentReady` is reset and visibility is re-applied.
    val preservingVisibleContent = desiredVisible && hasCommittedContent
    if (!preservingVisibleContent) {
      contentReady = false
    }
    // Recorded before the call, so `currentUrlMatchesOnSta` can fall back to it while the live
    // source is unavailable.
    lastCommittedUrl = url
    navigationTrace = NavigationTrace(
      generation = controllerGeneration,
      url = url,
      timestampMillis = System.currentTimeMillis(),
    )
    if (!preservingVisibleContent) {
      applyNativeVisibilityOnSta()
    }
    else if (isBroPerfStatsEnabled()) {
      LOG.info(
        "Preserving visible WebView2 surface during navigation to: $url (controllerGeneration=$controllerGeneration)."
      )
    }
    val navigateHr = invokeComMethod(
      webView,
      5,
      WString(url),
    )
    checkHResult("ICoreWebView2.Navigate", navigateHr)
    if (isBroPerfStatsEnabled()) {
      LOG.info(
        "WebView2 navigating to: $url (controllerGeneration=$controllerGeneration)"
      )
    }
  }

  private fun reloadOnSta(webView: Pointer, targetUrl: String) {
    val preservingVisibleContent = desiredVisible && hasCommittedContent
    if (!preservingVisibleContent) {
      contentReady = false
    }
    lastCommittedUrl = targetUrl
    navigationTrace = NavigationTrace(
      generation = controllerGeneration,
      url = targetUrl,
      timestampMillis = System.currentTimeMillis(),
    )
    if (!preservingVisibleContent) {
      applyNativeVisibilityOnSta()
    }
    else if (isBroPerfStatsEnabled()) {
      LOG.info(
        "Preserving visible WebView2 surface during reload of: $targetUrl (controllerGeneration=$controllerGeneration)."
      )
    }
    val reloadHr = invokeComMethod(
      webView,
      31,
    )
    checkHResult("ICoreWebView2.Reload", reloadHr)
    if (isBroPerfStatsEnabled()) {
      LOG.info(
        "WebView2 reloading current page: $targetUrl (controllerGeneration=$controllerGeneration)"
      )
    }
  }

  private fun currentUrlMatchesOnSta(webView: Pointer, targetUrl: String): Boolean {
    // The fallback order is live source, then last URL handed to WebView2, then the pending URL.
    // If the first two are null during a flush, the pending URL equals the queued one. A forced
    // load then reloads instead of navigating.
    val currentUrl = readCurrentSourceOnSta(webView) ?: lastCommittedUrl ?: pendingUrl
    return currentUrl == targetUrl
  }

  /**
   * The user agent is set before the scripts are registered. Both happen before the first
   * navigation.
   */
  private fun configureFreshWebViewOnSta(webView: Pointer) {
    applyUserAgentOverrideOnSta(webView)
    installDocumentStartScriptsOnSta(webView)
  }

  private fun installDocumentStartScriptsOnSta(webView: Pointer) {
    installDocumentStartScriptOnSta(
      webView = webView,
      scriptSource = WindowsEmbeddedWebContentProfile.buildTikTokWindowMetricsShimScript(),
      label = "TikTok metrics shim",
    )
    installDocumentStartScriptOnSta(
      webView = webView,
      scriptSource = EmbeddedWebContentScripts.buildCookieConsentDismissScript(),
      label = "cookie-consent dismiss",
    )
  }

  private fun reinstallDocumentStartScriptsOnSta(webView: Pointer) {
    removeDocumentStartScriptOnSta()
    installDocumentStartScriptsOnSta(webView)
    if (isBroPerfStatsEnabled()) {
      LOG.info(
        "Reinstalled WebView2 document-start scripts before force reload."
      )
    }
  }

  private fun applyUserAgentOverrideOnSta(webView: Pointer) {
    val settingsRef = PointerByReference()
    val getSettingsHr = invokeComMethod(
      webView,
      3,
      settingsRef,
    )
    checkHResult("ICoreWebView2.get_Settings", getSettingsHr)
    // A missing settings pointer skips the override instead of failing controller setup.
    val settings = settingsRef.value ?: run {
      if (isBroPerfStatsEnabled()) {
        LOG.warn(
          "ICoreWebView2.get_Settings completed without a settings pointer; skipping user-agent override."
        )
      }
      return
    }
    try {
      // Each acquired COM pointer is released in its own `finally`, inner before outer, including
      // on the early returns.
      val settings2 = queryInterface(settings, IID_SETTINGS2)
      // When this interface is unavailable, the override is skipped and the WebView keeps its
      // default user agent.
      if (settings2 == null) {
        if (isBroPerfStatsEnabled()) {
          LOG.warn(
            "ICoreWebView2Settings2 is unavailable; skipping user-agent override."
          )
        }
        return
      }
      try {
        val putUserAgentHr = invokeComMethod(
          settings2,
          22,
          WString("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/135.0.0.0 Safari/537.36"),
        )
        checkHResult("ICoreWebView2Settings2.put_UserAgent", putUserAgentHr)
        if (isBroPerfStatsEnabled()) {
          LOG.info(
            "Applied WebView2 user-agent override for embedded short-video content."
          )
        }
      }
      finally {
        releaseComPointer(settings2)
      }
    }
    finally {
      releaseComPointer(settings)
    }
  }

  private fun installDocumentStartScriptOnSta(
    webView: Pointer,
    scriptSource: String,
    label: String,
  ) {
    val completionLatch = CountDownLatch(1)
    val callbackFailure = AtomicReference<RuntimeException?>()
    val scriptIdRef = AtomicReference<String?>()
    val callbackHandle = createAddScriptCompletedCallback(
      callbackFailure = callbackFailure,
      scriptIdRef = scriptIdRef,
      onCompleted = {
        completionLatch.countDown()
      },
    )
    try {
      try {
        val addHr = invokeComMethod(
          webView,
          27,
          WString(scriptSource),
          callbackHandle.pointer,
        )
        checkHResult("ICoreWebView2.AddScriptToExecuteOnDocumentCreated", addHr)
        if (isBroPerfStatsEnabled()) {
          LOG.info(
            "Submitted $label document-start script registration to WebView2; waiting for callback before first navigation."
          )
        }
        // Blocks the STA thread until WebView2 confirms the registration, so the script is active
        // for the next document created.
        waitForCompletionOnSta(completionLatch, "AddScriptToExecuteOnDocumentCreated")
        callbackFailure.get()?.let { throw it }
      }
      catch (failure: Throwable) {
        // On any failure the callback handle is released before the error is rethrown.
        releaseCallbackHandle(callbackHandle)
        throw failure
      }
    }
    finally {
      releaseCallbackHandleIfCompleted(completionLatch, callbackHandle)
    }
  }
}
