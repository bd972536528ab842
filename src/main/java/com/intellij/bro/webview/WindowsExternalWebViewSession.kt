package com.intellij.bro.webview

import androidx.compose.runtime.internal.StabilityInferred
import com.intellij.bro.isBroPerfStatsEnabled
import com.sun.jna.Memory
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.platform.win32.COM.Unknown
import com.sun.jna.platform.win32.Ole32
import java.awt.Point
import java.nio.file.Path
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Drives WebView2 in process through JNA. Every COM call runs on one STA thread that drains
 * staTasks, and public methods queue work there and block until it finishes.
 */
@StabilityInferred(parameters = 0)
internal class WindowsExternalWebViewSession private constructor(
  ) : ExternalWebViewSession, ExternalWebViewReadinessProbe, ExternalWebViewCurrentUrlProvider, ExternalWebViewLiveUrlProvider {
  private val disposed = AtomicBoolean(false)
  private val staShutdown = AtomicBoolean(false)
  private val staReady = CountDownLatch(1)
  private val staTasks = LinkedBlockingQueue<StaTask<*>>()
  private val callbackHandles = mutableListOf<ComCallbackHandle>()
  private val staFailure = AtomicReference<Throwable?>(null)
  private val diagnosticsScheduler = Executors.newSingleThreadScheduledExecutor { runnable ->
    Thread(runnable, "WebView2-Diagnostics").apply { isDaemon = true }
  }

  @Volatile private var attachedParentWindowHandle: Long? = null
  @Volatile private var attachedHostViewHandle: Long? = null
  @Volatile private var inputAttachedOwnerThreadId: Int? = null
  @Volatile private var pendingUrl: String? = null
  @Volatile private var pendingForceReload: Boolean = false
  @Volatile private var lastCommittedUrl: String? = null
  @Volatile internal var environmentPtr: Pointer? = null
  @Volatile private var controllerPtr: Pointer? = null
  @Volatile private var webViewPtr: Pointer? = null
  @Volatile private var userDataDir: Path? = null
  @Volatile private var containerWindowHandle: Long? = null
  @Volatile private var lastNotifiedParentWindowPosition: Point? = null
  @Volatile private var lastAppliedBounds: RectSnapshot? = null
  @Volatile private var lastAppliedContainerBounds: RectSnapshot? = null
  @Volatile private var contentReady: Boolean = false
  @Volatile private var hasCommittedContent: Boolean = false
  @Volatile private var desiredVisible: Boolean = false
  @Volatile private var navigationCompletedHandler: ComCallbackHandle? = null
  @Volatile private var navigationCompletedToken: Memory? = null
  @Volatile private var navigationStartingHandler: ComCallbackHandle? = null
  @Volatile private var navigationStartingToken: Memory? = null
  @Volatile private var contentLoadingHandler: ComCallbackHandle? = null
  @Volatile private var contentLoadingToken: Memory? = null
  @Volatile private var domContentLoadedHandler: ComCallbackHandle? = null
  @Volatile private var domContentLoadedToken: Memory? = null
  @Volatile private var processFailedHandler: ComCallbackHandle? = null
  @Volatile private var processFailedToken: Memory? = null
  private val documentStartScriptIds: MutableList<String> = mutableListOf()
  @Volatile private var controllerGeneration: Int = 0
  @Volatile private var containerGeneration: Int = 0
  @Volatile private var navigationTrace: NavigationTrace = NavigationTrace(0)
  private val loaderResult: WebView2LoaderLoadResult
  private val loader: WebView2LoaderLib
  @Volatile private var loaderTempDir: Path? = null
  private val staThread: Thread

  init {
    loaderResult = com.intellij.bro.webview.WebView2LoaderLib.tryLoad()
      ?: throw ExternalWebViewStartupException(
        reason = ExternalWebViewUnavailableReason.BACKEND_NOT_BUNDLED,
        detail = "WebView2Loader.dll is not bundled with this build.",
      )
    loader = loaderResult.lib
    loaderTempDir = loaderResult.tempDir
    staThread = Thread(::runStaLoop, "WebView2-STA").apply { isDaemon = true }
    staThread.start()
    if (isBroPerfStatsEnabled) LOG.info("Initializing in-process JNA WebView2 for Windows.")
    // The STA thread must be running and ready before initializeEnvironment, because that work is
    // queued to it.
    awaitStaReady()
    initializeEnvironment()
  }

  override fun show(placement: ExternalWebViewPlacement) {
    if (disposed.get()) return
    val parentHandle = placement.parentWindowHandle ?: error("show(): missing parent window handle for WebView2.")
    val hostViewHandle = placement.hostViewHandle ?: error("show(): missing host view handle for WebView2.")
    runOnStaAndWait("show WebView2") {
      desiredVisible = true
      recoverInvalidControllerStateOnSta("show")
      ensureContainerOnSta(hostViewHandle, parentHandle)
      // Bounds are applied before the controller is created so the container already has its size.
      // They are applied again afterwards so a newly created controller gets them too.
      applyBoundsOnSta(placement)
      ensureControllerOnSta(requireContainerWindowHandle())
      applyBoundsOnSta(placement)
      // This sends a navigation that loadUrl deferred while the surface was hidden.
      flushPendingUrlOnSta()
      applyNativeVisibilityOnSta()
    }
  }

  override fun hide() {
    if (disposed.get()) return
    runOnStaAndWait("hide WebView2") {
      desiredVisible = false
      applyNativeVisibilityOnSta()
    }
  }

  override fun loadUrl(url: String, forceReload: Boolean) {
    if (disposed.get()) return
    pendingUrl = url
    pendingForceReload = forceReload
    // A page already on screen stays reported as ready while the next one loads. Only a session
    // with no committed content drops back to not ready.
    if (!hasCommittedContent) {
      contentReady = false
    }
    if (isBroPerfStatsEnabled) {
      LOG.info("Queueing WebView2 navigation to: $url")
    }
    runOnStaAndWait("navigate WebView2") {
      recoverInvalidControllerStateOnSta("loadUrl")
      // Navigation is deferred while hidden. pendingUrl stays set until show flushes it. If there
      // is no web view yet, it also stays pending.
      if (!desiredVisible) {
        if (isBroPerfStatsEnabled) {
          LOG.info("Deferring WebView2 navigation until the native surface is shown again.")
        }
        return@runOnStaAndWait
      }
      webViewPtr?.let { webView ->
        if (pendingForceReload) {
          reinstallDocumentStartScriptsOnSta(webView)
        }
        // A forced reload of the URL already shown reloads the document. Any other URL is
        // navigated to normally.
        val shouldReloadCurrentDocument = pendingForceReload && currentUrlMatchesOnSta(webView, url)
        if (shouldReloadCurrentDocument) {
          reloadOnSta(webView, url)
        } else {
          navigateOnSta(webView, url)
        }
        pendingUrl = null
        pendingForceReload = false
      }
    }
  }

  override fun dispose() {
    // getAndSet makes teardown run at most once, even when called concurrently.
    if (disposed.getAndSet(true)) return
    if (isBroPerfStatsEnabled) {
      LOG.info("Disposing WebView2 session.")
    }
    try {
      runOnStaAndWait("dispose WebView2") {
        closeControllerOnSta()
        destroyContainerOnSta()
        environmentPtr?.let { Unknown(it).Release() }
        environmentPtr = null
        attachedParentWindowHandle = null
        attachedHostViewHandle = null
        pendingUrl = null
        desiredVisible = false
        userDataDir?.let { deleteRecursively(it) }
        userDataDir = null
      }
    } catch (t: Throwable) {
      LOG.warn("Failed to dispose WebView2 on STA thread cleanly.", t)
    }
    callbackHandles.clear()
    // Shutdown is signalled only after the STA cleanup task has run, because the loop exits only
    // once the flag is set and the queue is empty.
    staShutdown.set(true)
    diagnosticsScheduler.shutdownNow()
    // The join is bounded so dispose cannot hang on a stuck STA thread.
    staThread.join(2_000)

    // Best-effort removal of the extracted loader DLL directory; failures are only logged.
    loaderTempDir?.let {
      loaderTempDir = null
      try {
        deleteRecursively(it)
      } catch (t: Throwable) {
        LOG.warn("Could not clean up WebView2Loader.dll temp dir: ${t.message}")
      }
    }
  }

  override fun updateBounds(placement: ExternalWebViewPlacement) {
    if (disposed.get()) return
    runOnStaAndWait("update WebView2 bounds") {
      // Without a controller there is nothing to size yet. show applies bounds once the controller
      // exists.
      if (controllerPtr != null) applyBoundsOnSta(placement)
    }
  }

  override fun isContentReady(): Boolean = contentReady

  /**
   * Prefers the last committed URL, so a queued navigation does not hide the page actually on
   * screen.
   */
  override fun currentUrl(): String? = lastCommittedUrl ?: pendingUrl

  override fun captureCurrentPageUrl(): String? {
    if (disposed.get()) return null
    return runOnStaAndWait("capture WebView2 current URL") {
      // With no web view yet, the queued URL is what the session will show.
      val webView = webViewPtr ?: return@runOnStaAndWait pendingUrl ?: lastCommittedUrl
      // If the probe script fails, the result falls back to the source URL, then the cached URLs.
      val domProbeValue = runCatching {
        executeScriptOnSta(webView, WindowsEmbeddedWebContentProfile.buildDomProbeScript())
      }.getOrNull()
      val result = WindowsWebView2Diagnostics.parseProbeResult(domProbeValue)
      val probeUrl = (result as? WebView2ProbeParseResult.Success)?.probe?.href?.takeIf { it.isNotBlank() }
      // A successful probe result is also kept as the committed URL for currentUrl.
      probeUrl?.also { lastCommittedUrl = it }
        ?: readCurrentSourceOnSta(webView) ?: lastCommittedUrl ?: pendingUrl
    }
  }

  private fun runStaLoop() {
    var coInitialized = false
    try {
      // 0x2 asks for a single-threaded apartment. A negative HRESULT means failure, and toUInt
      // prints it as unsigned hex rather than with a minus sign.
      val hr = Ole32.INSTANCE.CoInitializeEx(Pointer.NULL, 0x2)
      if (hr.toInt() < 0) {
        staFailure.set(
          ExternalWebViewStartupException(
            reason = ExternalWebViewUnavailableReason.BACKEND_RUNTIME_UNAVAILABLE,
            detail = "CoInitializeEx failed with HRESULT 0x${hr.toInt().toUInt().toString(16)}.",
          ),
        )
        return
      }
      coInitialized = true
      // The latch is released only after COM is set up, so queued tasks never run in an
      // uninitialized apartment.
      staReady.countDown()

      // After shutdown is requested, tasks already queued are still drained. Queued callers are
      // not left blocked.
      while (!staShutdown.get() || staTasks.isNotEmpty()) {
        pumpMessages()
        // The 50 ms poll keeps pumpMessages running while the queue is empty.
        val task = staTasks.poll(50, TimeUnit.MILLISECONDS)
        task?.run()
      }
    } catch (t: Throwable) {
      staFailure.compareAndSet(null, t)
      LOG.error("WebView2 STA thread failed unexpectedly.", t)
    } finally {
      // On any early exit the latch is released here, so awaitStaReady reports the failure at once
      // instead of waiting out its 10 s timeout.
      if (staReady.count == 1L) {
        staReady.countDown()
      }
      if (coInitialized) {
        Ole32.INSTANCE.CoUninitialize()
      }
    }
  }

  private fun awaitStaReady() {
    if (!staReady.await(10_000, TimeUnit.MILLISECONDS)) {
      throw ExternalWebViewStartupException(
        reason = ExternalWebViewUnavailableReason.BACKEND_RUNTIME_UNAVAILABLE,
        detail = "Timed out while starting the WebView2 STA thread.",
      )
    }
    // The latch is also released on failure, so reaching this point does not by itself mean the
    // thread started.
    staFailure.get()?.let { failure ->
      throw startupException("Failed to start the WebView2 STA thread.", failure)
    }
  }

  private fun initializeEnvironment() {
    runOnStaAndWait("initialize WebView2 environment") {
      val completionLatch = CountDownLatch(1)
      val callbackFailure = AtomicReference<RuntimeException?>(null)
      val tempUserDataDir = java.nio.file.Files.createTempDirectory("intellij-bro-wv2")
      userDataDir = tempUserDataDir
      val envCallback = createEnvironmentCreatedCallback(completionLatch, callbackFailure)
      try {
        checkHResult(
          operation = "CreateCoreWebView2EnvironmentWithOptions",
          hr = loader.CreateCoreWebView2EnvironmentWithOptions(
            null,
            WString(userDataDir!!.toString()),
            null,
            envCallback.pointer,
          ),
        )
        waitForCompletionOnSta(completionLatch, "CreateCoreWebView2EnvironmentWithOptions")
        // A failure reported inside the callback is rethrown here on the STA thread.
        callbackFailure.get()?.let { throw it }
        if (environmentPtr == null) {
          throw ExternalWebViewStartupException(
            reason = ExternalWebViewUnavailableReason.BACKEND_RUNTIME_UNAVAILABLE,
            detail = "WebView2 environment callback completed without an environment pointer.",
          )
        }
      } catch (t: Throwable) {
        // If setup fails, the temporary profile directory is deleted so it is not left behind.
        userDataDir?.let { deleteRecursively(it) }
        userDataDir = null
        throw t
      } finally {
        releaseCallbackHandleIfCompleted(completionLatch, envCallback)
      }
    }
  }

  private fun ensureContainerOnSta(hostViewHandle: Long, parentWindowHandle: Long) {
    // A container is bound to one host view and parent. If either changes, it is rebuilt, and the
    // controller is closed first because it lives inside the container.
    if (containerWindowHandle != null &&
        (attachedHostViewHandle != hostViewHandle || attachedParentWindowHandle != parentWindowHandle)
    ) {
      closeControllerOnSta()
      destroyContainerOnSta()
    }
    if (containerWindowHandle != null) return
    val createdContainer = createContainerWindow(hostViewHandle)
    containerWindowHandle = createdContainer
    attachedParentWindowHandle = parentWindowHandle
    attachedHostViewHandle = hostViewHandle
    containerGeneration += 1
    // The cached bounds described the old window. Clearing them makes the next apply compare
    // against nothing.
    lastAppliedContainerBounds = null
    lastAppliedBounds = null
    attachStaInputToIdeWindowOnSta(parentWindowHandle)
    if (isBroPerfStatsEnabled) {
      LOG.info(
        "Created owned WebView2 container HWND 0x${createdContainer.toString(16)} for host 0x${hostViewHandle.toString(16)} inside parent 0x${parentWindowHandle.toString(16)} (containerGeneration=$containerGeneration).",
      )
    }
  }

}
