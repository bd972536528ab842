/*
 * Embeds a WebView2 browser control in a native child window of an IDE window, calling COM vtable
 * slots directly through JNA. All native work runs on one dedicated STA thread: public methods
 * wrap their work in StaTask blocks, queue them and block until they finish, while the STA loop
 * pumps Windows messages between tasks so asynchronous COM completions and events get dispatched.
 * Construction loads the loader DLL, starts the thread and creates the environment. show() then
 * builds the container window and the controller, sizes them, issues any queued URL and applies
 * visibility. Navigation state lives in volatile fields shared by caller threads and event
 * callbacks, and generation counters let delayed diagnostics ignore work for a controller that has
 * since been replaced.
 */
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
import com.sun.jna.Native
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.ptr.PointerByReference
import com.sun.jna.Callback
import com.sun.jna.Function
import com.sun.jna.platform.win32.WinUser
import java.nio.file.Files
import java.util.Comparator
import com.sun.jna.CallbackReference
import java.io.InputStreamReader
import java.util.concurrent.atomic.AtomicInteger
import com.intellij.bro.broPerfWarn

/**
 * One session owns at most one container HWND, one controller/webview pair and one environment at
 * a time. Every field ending in OnSta, and every native pointer, is meant to be touched only from
 * staThread. The constructor is private, so instances come from the companion's create().
 */
@StabilityInferred(parameters = 0)
internal class WindowsExternalWebViewSession private constructor(
  ) : ExternalWebViewSession, ExternalWebViewReadinessProbe, ExternalWebViewCurrentUrlProvider, ExternalWebViewLiveUrlProvider {
  /**
   * Set once by dispose(). Every public entry point checks it first and then returns without doing
   * anything, so calls after disposal are silent no-ops.
   */
  private val disposed = AtomicBoolean(false)
  /**
   * Tells runStaLoop to exit, but only once staTasks is empty, so work queued before shutdown
   * still runs. The focus restorer and the scheduled probes also check it before queueing new
   * work.
   */
  private val staShutdown = AtomicBoolean(false)
  /**
   * Counted down exactly once, either after CoInitializeEx succeeds or in the loop's finally on
   * any early exit, so a waiter never hangs on a thread that died during startup.
   */
  private val staReady = CountDownLatch(1)
  /**
   * Unbounded queue that only the STA thread drains. runOnStaAndWait uses put and then waits;
   * postRestoreNativeFocusOnSta uses offer and does not wait.
   */
  private val staTasks = LinkedBlockingQueue<StaTask<*>>()
  /**
   * Holds a strong reference to every callback object whose pointer has been given to native code,
   * so JNA cannot collect the Java callbacks while WebView2 may still call them. A handle is
   * removed only after its completion has fired or its event has been unregistered.
   */
  private val callbackHandles = mutableListOf<ComCallbackHandle>()
  /**
   * Holds the first fatal STA error. Once it is set, every runOnStaAndWait rethrows it, wrapped as
   * a startup exception unless it already is one.
   */
  private val staFailure = AtomicReference<Throwable?>(null)
  /**
   * A single daemon thread that only times the delayed DOM probes. The probe body itself is handed
   * back to the STA through runOnStaAndWait, so this thread never touches COM pointers.
   */
  private val diagnosticsScheduler = Executors.newSingleThreadScheduledExecutor { runnable ->
    Thread(runnable, "WebView2-Diagnostics").apply { isDaemon = true }
  }

  /**
   * Together with attachedHostViewHandle, records which parent/host pair the current container was
   * built for. A different pair passed to show() makes ensureContainerOnSta tear down the
   * controller and container and build them again.
   */
  @Volatile private var attachedParentWindowHandle: Long? = null
  @Volatile private var attachedHostViewHandle: Long? = null
  /**
   * Non-null means the input attach step is done: either AttachThreadInput succeeded, or the IDE
   * window turned out to be owned by the STA thread itself. It makes attaching idempotent and
   * tells the detach step which thread to detach from.
   */
  @Volatile private var inputAttachedOwnerThreadId: Int? = null
  /**
   * The most recently requested URL that has not been issued yet. Caller threads write it; the STA
   * clears it once Navigate or Reload has actually been called, so a URL requested while the view
   * is hidden or has no controller survives until the next show().
   */
  @Volatile private var pendingUrl: String? = null
  @Volatile private var pendingForceReload: Boolean = false
  /**
   * Set as soon as a navigation is issued, then refined by NavigationCompleted, by DOM probes and
   * by captureCurrentPageUrl. currentUrl() therefore reports the target even before loading
   * finishes.
   */
  @Volatile private var lastCommittedUrl: String? = null
  /**
   * Internal rather than private because EnvironmentCreatedCallback receives this session and
   * fills it in. dispose() releases the COM reference and clears it.
   */
  @Volatile internal var environmentPtr: Pointer? = null
  /**
   * controllerPtr and webViewPtr are set as a pair by the controller-created callback, each with
   * its own AddRef, and closeControllerOnSta clears them as a pair.
   */
  @Volatile private var controllerPtr: Pointer? = null
  @Volatile private var webViewPtr: Pointer? = null
  /**
   * A fresh temporary profile directory per session. It is deleted if environment creation fails
   * and again in dispose().
   */
  @Volatile private var userDataDir: Path? = null
  @Volatile private var containerWindowHandle: Long? = null
  /**
   * These three fields cache what was last pushed to native code, so repeated bounds updates with
   * unchanged geometry make no MoveWindow, NotifyParentWindowPositionChanged or put_Bounds calls.
   * They are reset whenever the container or the controller is rebuilt, so the first layout
   * afterwards always applies.
   */
  @Volatile private var lastNotifiedParentWindowPosition: Point? = null
  @Volatile private var lastAppliedBounds: RectSnapshot? = null
  @Volatile private var lastAppliedContainerBounds: RectSnapshot? = null
  /**
   * Readiness of the current navigation. NavigationCompleted sets it to that navigation's success,
   * a useful DOM probe can promote it early, and it is cleared when a new load starts without
   * visible content to keep.
   */
  @Volatile private var contentReady: Boolean = false
  /**
   * Becomes true after the first successful load on the current controller and stays true until
   * the controller is closed. While it is true and the view is meant to be visible, navigations
   * keep the old page on screen instead of resetting readiness.
   */
  @Volatile private var hasCommittedContent: Boolean = false
  /**
   * The visibility callers asked for through show() and hide(). applyNativeVisibilityOnSta copies
   * it onto the container window and controller each time it runs.
   */
  @Volatile private var desiredVisible: Boolean = false
  /**
   * Each event has a handler/token pair. The token is an 8-byte buffer that the add_* call fills
   * with the registration value, which the matching remove_* call later receives by value. Both
   * fields are null while the event is not registered.
   */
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
  /**
   * Ids returned by AddScriptToExecuteOnDocumentCreated. They are removed before a forced reload
   * and on controller teardown, so the scripts never pile up on one webview. Only the STA thread
   * touches this list.
   */
  private val documentStartScriptIds: MutableList<String> = mutableListOf()
  /**
   * Increases by one each time a controller is created. Traces and scheduled probes compare
   * against it to discard results that belong to an older controller.
   */
  @Volatile private var controllerGeneration: Int = 0
  /**
   * Increases by one each time a container window is created; it is only reported in logs.
   */
  @Volatile private var containerGeneration: Int = 0
  /**
   * The mutable diagnostics record of the current navigation. It is replaced when a navigation is
   * issued or starts, or when traceForNavigation sees a different controller generation or
   * navigation id.
   */
  @Volatile private var navigationTrace: NavigationTrace = NavigationTrace(0)
  private val loaderResult: WebView2LoaderLoadResult
  private val loader: WebView2LoaderLib
  @Volatile private var loaderTempDir: Path? = null
  private val staThread: Thread

  /**
   * Order matters. The loader must be loaded before anything can call into it, and awaitStaReady
   * must pass before initializeEnvironment, so a failed COM initialization surfaces as a
   * construction failure rather than as a hung task.
   */
  init {
    // If the loader DLL cannot be loaded, the constructor throws before any thread has been
    // started.
    loaderResult = com.intellij.bro.webview.WebView2LoaderLib.tryLoad()
      ?: throw ExternalWebViewStartupException(
        reason = ExternalWebViewUnavailableReason.BACKEND_NOT_BUNDLED,
        message = "WebView2Loader.dll is not bundled with this build.",
      )
    loader = loaderResult.lib
    loaderTempDir = loaderResult.tempDir
    // Daemon thread, so a session that was never disposed does not keep the JVM alive.
    staThread = Thread(::runStaLoop, "WebView2-STA").apply { isDaemon = true }
    staThread.start()
    if (isBroPerfStatsEnabled()) LOG.info("Initializing in-process JNA WebView2 for Windows.")
    awaitStaReady()
    initializeEnvironment()
  }

  /**
   * Both handles are checked before the STA is involved; a missing one throws
   * IllegalStateException on the calling thread.
   */
  override fun show(placement: ExternalWebViewPlacement) {
    if (disposed.get()) return
    val parentHandle = placement.parentWindowHandle ?: error("show(): missing parent window handle for WebView2.")
    val hostViewHandle = placement.hostViewHandle ?: error("show(): missing host view handle for WebView2.")
    // Uses SHOW_OPERATION_NAME so that runOnStaAndWait grants this operation an extra 5 seconds
    // beyond the normal 10-second timeout.
    runOnStaAndWait(SHOW_OPERATION_NAME) {
      desiredVisible = true
      // A controller that no longer answers is dropped first, so the ensure steps below build a
      // fresh one instead of reusing the dead one.
      recoverInvalidControllerStateOnSta("show")
      ensureContainerOnSta(hostViewHandle, parentHandle)
      // The first call only moves the container, because no controller exists yet on a first show,
      // so the controller is created over a window that already has its final size. The second
      // call, once the controller exists, skips the unchanged container move and pushes the
      // controller bounds.
      applyBoundsOnSta(placement)
      ensureControllerOnSta(requireContainerWindowHandle())
      applyBoundsOnSta(placement)
      // Issued only after the controller exists, so a URL queued before the first show or while
      // hidden is loaded now.
      flushPendingUrlOnSta()
      applyNativeVisibilityOnSta()
    }
  }

  /**
   * Only changes visibility. The controller and container are kept, so a later show() reuses them
   * and does not load the page again.
   */
  override fun hide() {
    if (disposed.get()) return
    runOnStaAndWait("hide WebView2") {
      desiredVisible = false
      applyNativeVisibilityOnSta()
    }
  }

  override fun loadUrl(url: String, forceReload: Boolean) {
    if (disposed.get()) return
    // The URL is stored before the STA hop. If the block below defers the navigation or finds no
    // webview, flushPendingUrlOnSta will still issue it on the next show().
    pendingUrl = url
    pendingForceReload = forceReload
    // While a page is already committed, readiness stays true during the next load so callers keep
    // treating the visible page as usable.
    if (!hasCommittedContent) {
      contentReady = false
    }
    if (isBroPerfStatsEnabled()) {
      LOG.info("Queueing WebView2 navigation to: $url")
    }
    runOnStaAndWait("navigate WebView2") {
      recoverInvalidControllerStateOnSta("loadUrl")
      // A hidden view does not navigate. pendingUrl is left set and show() issues it later.
      if (!desiredVisible) {
        if (isBroPerfStatsEnabled()) {
          LOG.info("Deferring WebView2 navigation until the native surface is shown again.")
        }
        return@runOnStaAndWait
      }
      // With no webview, for example after the recovery step just above closed a stale controller,
      // the URL simply stays pending.
      webViewPtr?.let { webView ->
        if (pendingForceReload) {
          reinstallDocumentStartScriptsOnSta(webView)
        }
        // A forced load reloads only when the current source equals the target exactly. Example:
        // if the page shows A and A is forced, Reload is used; if B is forced, Navigate to B is
        // used. Document-start scripts are reinstalled in both cases.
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

  /**
   * getAndSet makes the teardown run once, even when several threads call dispose().
   */
  override fun dispose() {
    if (disposed.getAndSet(true)) return
    if (isBroPerfStatsEnabled()) {
      LOG.info("Disposing WebView2 session.")
    }
    try {
      runOnStaAndWait("dispose WebView2") {
        // The controller is closed before the container HWND it lives in is destroyed, and the
        // environment is released only after both are gone.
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
      // A failure or timeout inside the STA block is only logged; the thread shutdown and
      // temp-directory cleanup below still run.
      LOG.warn("Failed to dispose WebView2 on STA thread cleanly.", t)
    }
    callbackHandles.clear()
    // Set only after the dispose block has finished, so the loop first drains whatever is still
    // queued and then exits and calls CoUninitialize. join waits for that for at most 2 seconds.
    staShutdown.set(true)
    diagnosticsScheduler.shutdownNow()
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

  /**
   * Before the first show there is no controller, so the update is dropped; show() applies the
   * placement itself.
   */
  override fun updateBounds(placement: ExternalWebViewPlacement) {
    if (disposed.get()) return
    runOnStaAndWait("update WebView2 bounds") {
      if (controllerPtr != null) applyBoundsOnSta(placement)
    }
  }

  /**
   * Reads the volatile flag directly, without going to the STA thread.
   */
  override fun isContentReady(): Boolean = contentReady

  /**
   * Prefers the URL of the last issued or completed navigation, and falls back to the one still
   * waiting for show().
   */
  override fun currentUrl(): String? = lastCommittedUrl ?: pendingUrl

  /**
   * Runs a DOM probe script synchronously on the STA, which can wait up to 10 seconds for the
   * script result while pumping messages.
   */
  override fun captureCurrentPageUrl(): String? {
    if (disposed.get()) return null
    return runOnStaAndWait("capture WebView2 current URL") {
      // With no webview there is nothing to ask, so the queued URL wins over the last committed
      // one here.
      val webView = webViewPtr ?: return@runOnStaAndWait pendingUrl ?: lastCommittedUrl
      // A failed script is swallowed and yields null, so the source property and the cached URLs
      // are tried next.
      val domProbeValue = runCatching {
        executeScriptOnSta(webView, WindowsEmbeddedWebContentProfile.buildDomProbeScript())
      }.getOrNull()
      val result = WindowsWebView2Diagnostics.parseProbeResult(domProbeValue)
      val probeUrl = (result as? WebView2ProbeParseResult.Success)?.probe?.href?.takeIf { it.isNotBlank() }
      // A non-blank href from the probe is also cached as lastCommittedUrl. Otherwise the order is
      // the webview's Source, then lastCommittedUrl, then pendingUrl.
      probeUrl?.also { lastCommittedUrl = it }
        ?: readCurrentSourceOnSta(webView) ?: lastCommittedUrl ?: pendingUrl
    }
  }

  /**
   * Body of staThread. It initializes COM as a single-threaded apartment, then alternates between
   * pumping window messages and running queued tasks until shutdown has been requested and the
   * queue is empty.
   */
  private fun runStaLoop() {
    var coInitialized = false
    try {
      // 0x2 requests an apartment-threaded apartment, which this thread needs because it hosts the
      // control and receives its callbacks.
      val hr = Ole32.INSTANCE.CoInitializeEx(Pointer.NULL, 0x2)
      // A negative HRESULT is a failure. staReady is not counted down here; the finally block does
      // that, so awaitStaReady wakes up and finds staFailure set.
      if (hr.toInt() < 0) {
        staFailure.set(
          ExternalWebViewStartupException(
            reason = ExternalWebViewUnavailableReason.BACKEND_RUNTIME_UNAVAILABLE,
            message = "CoInitializeEx failed with HRESULT 0x${hr.toInt().toUInt().toString(16)}.",
          ),
        )
        return
      }
      coInitialized = true
      staReady.countDown()

      // Tasks still queued at shutdown are run before exit, because the loop only stops when both
      // conditions hold.
      while (!staShutdown.get() || staTasks.isNotEmpty()) {
        pumpMessages()
        // Waiting at most 50 ms keeps messages pumped regularly even when no task arrives.
        val task = staTasks.poll(50, TimeUnit.MILLISECONDS)
        // StaTask.run catches the block's own exceptions, so one failing task does not end the
        // loop; only failures outside tasks reach the catch below.
        task?.run()
      }
    } catch (t: Throwable) {
      staFailure.compareAndSet(null, t)
      LOG.error("WebView2 STA thread failed unexpectedly.", t)
    } finally {
      // Releases waiters if the thread ended before signalling readiness, for example after the
      // CoInitializeEx failure path.
      if (staReady.count == 1L) {
        staReady.countDown()
      }
      if (coInitialized) {
        Ole32.INSTANCE.CoUninitialize()
      }
    }
  }

  /**
   * Runs before every STA operation. After the first success the latch is already open, so the
   * call only rechecks staFailure.
   */
  private fun awaitStaReady() {
    if (!staReady.await(10_000, TimeUnit.MILLISECONDS)) {
      throw ExternalWebViewStartupException(
        reason = ExternalWebViewUnavailableReason.BACKEND_RUNTIME_UNAVAILABLE,
        message = "Timed out while starting the WebView2 STA thread.",
      )
    }
    // The latch is also released on failure, so an open latch alone does not mean the thread is
    // usable.
    staFailure.get()?.let { failure ->
      throw startupException("Failed to start the WebView2 STA thread.", failure)
    }
  }

  /**
   * Creates the environment synchronously, from the caller's point of view, on top of an
   * asynchronous API. The call returns at once, and EnvironmentCreatedCallback later signals the
   * latch and records the result or a failure.
   */
  private fun initializeEnvironment() {
    runOnStaAndWait("initialize WebView2 environment") {
      val completionLatch = CountDownLatch(1)
      val callbackFailure = AtomicReference<RuntimeException?>(null)
      val tempUserDataDir = java.nio.file.Files.createTempDirectory("intellij-bro-wv2")
      userDataDir = tempUserDataDir
      val envCallback = createEnvironmentCreatedCallback(completionLatch, callbackFailure)
      try {
        checkHResult(
          methodName = "CreateCoreWebView2EnvironmentWithOptions",
          hr = loader.CreateCoreWebView2EnvironmentWithOptions(
            null,
            WString(userDataDir!!.toString()),
            null,
            envCallback.pointer,
          ),
        )
        // Waits by pumping messages, because this code runs on the STA thread itself, and blocking
        // without pumping would stop the loop that dispatches the callback.
        waitForCompletionOnSta(completionLatch, "CreateCoreWebView2EnvironmentWithOptions")
        callbackFailure.get()?.let { throw it }
        // A completion without an environment counts as a failure, just like a failing HRESULT.
        if (environmentPtr == null) {
          throw ExternalWebViewStartupException(
            reason = ExternalWebViewUnavailableReason.BACKEND_RUNTIME_UNAVAILABLE,
            message = "WebView2 environment callback completed without an environment pointer.",
          )
        }
      } catch (t: Throwable) {
        // Any failure removes the profile directory created above, then rethrows.
        userDataDir?.let { deleteRecursively(it) }
        userDataDir = null
        throw t
      } finally {
        // If the wait timed out, the callback may still fire later, so its handle stays in
        // callbackHandles to keep the native function pointers reachable.
        releaseCallbackHandleIfCompleted(completionLatch, envCallback)
      }
    }
  }

  /**
   * Reuses the existing container when it was built for the same host and parent. Otherwise it
   * rebuilds, closing the controller first because the controller is bound to the old container
   * HWND.
   */
  private fun ensureContainerOnSta(hostViewHandle: Long, parentWindowHandle: Long) {
    if (containerWindowHandle != null &&
        (attachedHostViewHandle != hostViewHandle || attachedParentWindowHandle != parentWindowHandle)
    ) {
      closeControllerOnSta()
      destroyContainerOnSta()
    }
    if (containerWindowHandle != null) return
    // The container is created as a child of the host view. The parent window handle is used only
    // for input attachment, focus restoring and the origin check in applyBoundsOnSta.
    val createdContainer = createContainerWindow(hostViewHandle)
    containerWindowHandle = createdContainer
    attachedParentWindowHandle = parentWindowHandle
    attachedHostViewHandle = hostViewHandle
    containerGeneration += 1
    // Clearing both bounds caches forces the next applyBoundsOnSta to move the new window and push
    // controller bounds even if the placement is unchanged.
    lastAppliedContainerBounds = null
    lastAppliedBounds = null
    // Runs after the handles are recorded, so a later detach can find the parent and unregister
    // the focus restorer.
    attachStaInputToIdeWindowOnSta(parentWindowHandle)
    if (isBroPerfStatsEnabled()) {
      LOG.info(
        "Created owned WebView2 container HWND 0x${createdContainer.toString(16)} for host 0x${hostViewHandle.toString(16)} inside parent 0x${parentWindowHandle.toString(16)} (containerGeneration=$containerGeneration).",
      )
    }
  }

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
    // When the STA thread itself owns the IDE window there is nothing to attach, but the owner id
    // is still recorded and the focus restorer still registered.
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
    // Recorded only after success, so a failed attach leaves the field null and is tried again
    // when the next container is created.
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
    // The restorer is unregistered whenever a parent is known, even if the attach step never
    // succeeded.
    val parentHwnd = attachedParentWindowHandle
    if (parentHwnd != null) {
      WindowsEmbeddedWebViewFocusGuard.unregisterFocusRestorer(parentHwnd)
    }
    val ownerThreadId = inputAttachedOwnerThreadId ?: return
    inputAttachedOwnerThreadId = null
    val staThreadId = Kernel32.INSTANCE.GetCurrentThreadId()
    // In the same-thread case nothing was attached, so clearing the field is all that is needed.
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
    if (disposed.get() || staShutdown.get()) return
    val task = StaTask<Unit> {
      if (disposed.get()) return@StaTask
      val current = attachedParentWindowHandle ?: return@StaTask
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
    // offer on this unbounded queue returns at once, so the focus guard's thread never waits for
    // the STA. The task's result is never read, so any exception it throws stays inside its
    // StaTask.
    staTasks.offer(task)
  }

  /**
   * No-op when a controller already exists. Otherwise it asks the environment for a controller
   * hosted in containerHwnd and waits, pumping messages, until the callback fills controllerPtr
   * and webViewPtr.
   */
  private fun ensureControllerOnSta(containerHwnd: Long) {
    if (controllerPtr != null) {
      return
    }
    val env = environmentPtr ?: error("WebView2 environment is unavailable on the STA thread.")
    val completionLatch = CountDownLatch(1)
    val callbackFailure = AtomicReference<RuntimeException?>()
    val callbackHandle = createControllerCreatedCallback(completionLatch, callbackFailure)
    try {
      val hr = invokeComMethod(
        env,
        WebView2VTable.ENV_CREATE_CONTROLLER,
        WinDef.HWND(Pointer(containerHwnd)).pointer,
        callbackHandle.pointer,
      )
      checkHResult("ICoreWebView2Environment.CreateCoreWebView2Controller", hr)
      waitForCompletionOnSta(completionLatch, "CreateCoreWebView2Controller")
      callbackFailure.get()?.let { throw it }
      // Configuration runs only for a newly created webview and before any navigation is issued,
      // so the user-agent override and document-start scripts apply to the very first document.
      webViewPtr?.let { freshWebView ->
        controllerGeneration += 1
        // The new trace carries the new generation, so events and probes for the previous
        // controller no longer match it.
        navigationTrace = NavigationTrace(controllerGeneration)
        configureFreshWebViewOnSta(freshWebView)
        registerDiagnosticsHandlersOnSta(freshWebView)
      }
    }
    finally {
      releaseCallbackHandleIfCompleted(completionLatch, callbackHandle)
    }
    // Checked after the callback handle is released, so a callback that reported success but left
    // a pointer null still ends in an error describing what was missing.
    if (controllerPtr == null || webViewPtr == null) {
      error(
        "WebView2 controller creation completed without a usable controller/webview pair (" +
          WebView2ControllerCreation.describe(
            WebView2ControllerCreationResult(
              callbackHr = 0,
              controller = controllerPtr,
              getCoreWebView2Hr = 0,
              webView = webViewPtr,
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

  /**
   * Issues the navigation that loadUrl deferred, choosing between Reload and Navigate the same way
   * loadUrl does. It returns and keeps the URL pending when there is no URL or no webview.
   */
  private fun flushPendingUrlOnSta() {
    val queuedUrl = pendingUrl ?: return
    val wv = webViewPtr ?: return
    if (pendingForceReload) {
      reinstallDocumentStartScriptsOnSta(wv)
    }
    val shouldReloadCurrentDocument = pendingForceReload && currentUrlMatchesOnSta(wv, queuedUrl)
    if (shouldReloadCurrentDocument) {
      reloadOnSta(wv, queuedUrl)
    }
    else {
      navigateOnSta(wv, queuedUrl)
    }
    pendingUrl = null
    pendingForceReload = false
  }

  /**
   * Issues Navigate and updates session state first. The state is updated before the native call
   * so that callers, and events raised during the call, already see the new target.
   */
  private fun navigateOnSta(webView: Pointer, url: String) {
    // Keeps the current page counted as ready and on screen when the view is meant to be visible
    // and something is already committed. Example: on the first load after show(),
    // hasCommittedContent is false, so contentReady drops to false until NavigationCompleted
    // reports success.
    val preservingVisibleContent = desiredVisible && hasCommittedContent
    if (!preservingVisibleContent) {
      contentReady = false
    }
    lastCommittedUrl = url
    // A fresh trace per issued navigation. With perf stats on, NavigationStarting replaces it
    // again, this time with the native navigation id.
    navigationTrace = NavigationTrace(
      controllerGeneration = controllerGeneration,
      startUrl = url,
      startedAtMillis = System.currentTimeMillis(),
    )
    if (!preservingVisibleContent) {
      // Re-applies native visibility from desiredVisible, showing the container when it is meant
      // to be visible and hiding it otherwise.
      applyNativeVisibilityOnSta()
    }
    else if (isBroPerfStatsEnabled()) {
      LOG.info(
        "Preserving visible WebView2 surface during navigation to: $url (controllerGeneration=$controllerGeneration)."
      )
    }
    val navigateHr = invokeComMethod(
      webView,
      WebView2VTable.WV_NAVIGATE,
      WString(url),
    )
    checkHResult("ICoreWebView2.Navigate", navigateHr)
    if (isBroPerfStatsEnabled()) {
      LOG.info(
        "WebView2 navigating to: $url (controllerGeneration=$controllerGeneration)"
      )
    }
  }

  /**
   * Same state handling as navigateOnSta, but it calls Reload, which takes no URL, so targetUrl is
   * used only for bookkeeping and logs.
   */
  private fun reloadOnSta(webView: Pointer, targetUrl: String) {
    val preservingVisibleContent = desiredVisible && hasCommittedContent
    if (!preservingVisibleContent) {
      contentReady = false
    }
    lastCommittedUrl = targetUrl
    navigationTrace = NavigationTrace(
      controllerGeneration = controllerGeneration,
      startUrl = targetUrl,
      startedAtMillis = System.currentTimeMillis(),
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
      WebView2VTable.WV_RELOAD,
    )
    checkHResult("ICoreWebView2.Reload", reloadHr)
    if (isBroPerfStatsEnabled()) {
      LOG.info(
        "WebView2 reloading current page: $targetUrl (controllerGeneration=$controllerGeneration)"
      )
    }
  }

  /**
   * Exact string comparison with no normalization, so a trailing slash or a different case makes
   * it false and the caller navigates instead of reloading.
   */
  private fun currentUrlMatchesOnSta(webView: Pointer, targetUrl: String): Boolean {
    val currentUrl = readCurrentSourceOnSta(webView) ?: lastCommittedUrl ?: pendingUrl
    return currentUrl == targetUrl
  }

  /**
   * Run once for each new webview: first the user agent, then the document-start scripts.
   */
  private fun configureFreshWebViewOnSta(webView: Pointer) {
    applyUserAgentOverrideOnSta(webView)
    installDocumentStartScriptsOnSta(webView)
  }

  /**
   * Registers two scripts one after the other. Each call waits for its own completion callback, so
   * both are in place before the caller goes on to navigate.
   */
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

  /**
   * Removes every recorded script id before adding the scripts again, so repeated forced reloads
   * do not stack duplicate registrations.
   */
  private fun reinstallDocumentStartScriptsOnSta(webView: Pointer) {
    removeDocumentStartScriptOnSta()
    installDocumentStartScriptsOnSta(webView)
    if (isBroPerfStatsEnabled()) {
      LOG.info(
        "Reinstalled WebView2 document-start scripts before force reload."
      )
    }
  }

  /**
   * get_Settings and the QueryInterface below each return a reference that is released in the
   * matching finally, in reverse order.
   */
  private fun applyUserAgentOverrideOnSta(webView: Pointer) {
    val settingsRef = PointerByReference()
    val getSettingsHr = invokeComMethod(
      webView,
      WebView2VTable.WV_GET_SETTINGS,
      settingsRef,
    )
    checkHResult("ICoreWebView2.get_Settings", getSettingsHr)
    val settings = settingsRef.value ?: run {
      if (isBroPerfStatsEnabled()) {
        LOG.warn(
          "ICoreWebView2.get_Settings completed without a settings pointer; skipping user-agent override."
        )
      }
      return
    }
    try {
      // A null result means the runtime does not expose the second settings interface; the
      // override is then skipped rather than treated as a failure.
      val settings2 = queryInterface(settings, IID_SETTINGS2)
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
          WebView2VTable.SETTINGS2_PUT_USER_AGENT,
          WString(WindowsEmbeddedWebContentProfile.TIKTOK_USER_AGENT),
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

  /**
   * Adds one document-start script and waits for its completion, which carries the script id.
   */
  private fun installDocumentStartScriptOnSta(
    webView: Pointer,
    scriptSource: String,
    label: String,
  ) {
    val completionLatch = CountDownLatch(1)
    val callbackFailure = AtomicReference<RuntimeException>()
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
          WebView2VTable.WV_ADD_SCRIPT_TO_EXECUTE_ON_DOCUMENT_CREATED,
          WString(scriptSource),
          callbackHandle.pointer,
        )
        checkHResult("ICoreWebView2.AddScriptToExecuteOnDocumentCreated", addHr)
        if (isBroPerfStatsEnabled()) {
          LOG.info(
            "Submitted $label document-start script registration to WebView2; waiting for callback before first navigation."
          )
        }
        waitForCompletionOnSta(completionLatch, "AddScriptToExecuteOnDocumentCreated")
        callbackFailure.get()?.let { throw it }
        // Recorded so that teardown and forced reloads remove this registration again.
        scriptIdRef.get()?.takeIf { it.isNotBlank() }?.let { documentStartScriptIds += it }
      }
      catch (failure: Throwable) {
        // On failure the handle is dropped from callbackHandles here, before the failure is
        // rethrown.
        releaseCallbackHandle(callbackHandle)
        throw failure
      }
    }
    finally {
      releaseCallbackHandleIfCompleted(completionLatch, callbackHandle)
    }
  }

  /**
   * Sizes the container from the placement, then fits the controller to the container's client
   * area. Each native call is skipped when its cached value is unchanged.
   */
  private fun applyBoundsOnSta(placement: ExternalWebViewPlacement) {
    // Prefers the parent recorded with the container and falls back to the placement's own parent
    // handle.
    val parentHwnd = attachedParentWindowHandle ?: placement.parentWindowHandle
    val containerHwnd = containerWindowHandle ?: return
    val containerBounds = WebView2Geometry.controllerBoundsInContainer(placement.bounds)
    val containerRect = WinDef.RECT().apply {
      left = containerBounds.left
      top = containerBounds.top
      right = containerBounds.right
      bottom = containerBounds.bottom
    }
    val nextContainerBounds = RectSnapshot(containerRect)
    if (nextContainerBounds != lastAppliedContainerBounds) {
      // The container moves without a repaint request (last argument false), and width and height
      // come from the rectangle edges.
      checkWin32(
        "MoveWindow(WebView2 container)",
        WebView2WindowHostLib.INSTANCE.MoveWindow(
          Pointer(containerHwnd),
          nextContainerBounds.left,
          nextContainerBounds.top,
          nextContainerBounds.right - nextContainerBounds.left,
          nextContainerBounds.bottom - nextContainerBounds.top,
          false,
        ),
      )
      lastAppliedContainerBounds = nextContainerBounds
    }

    // Before a controller exists, only the container is positioned.
    val ctrl = controllerPtr ?: return
    val parentWindowPosition = parentHwnd?.let(::queryParentWindowOrigin)
    // The controller is notified only when the parent window's top-left screen position has
    // actually changed since the last notification.
    if (parentWindowPosition != null && parentWindowPosition != lastNotifiedParentWindowPosition) {
      checkHResult(
        "ICoreWebView2Controller.NotifyParentWindowPositionChanged",
        invokeComMethod(ctrl, WebView2VTable.CTRL_NOTIFY_PARENT_WINDOW_POSITION_CHANGED),
      )
      lastNotifiedParentWindowPosition = parentWindowPosition
    }

    // The controller is positioned relative to its container, so its bounds are the container's
    // client rectangle, starting at 0,0. If GetClientRect fails, the placement size is used
    // instead. Example: a container moved to 800x600 gives put_Bounds(0, 0, 800, 600).
    val controllerClientRect = queryContainerClientRect(containerHwnd) ?: run {
      WinDef.RECT().apply {
        left = 0
        top = 0
        right = placement.bounds.width
        bottom = placement.bounds.height
      }
    }
    val nextBounds = RectSnapshot(controllerClientRect)
    if (nextBounds == lastAppliedBounds) return

    // put_Bounds takes the RECT by value, so the fields are copied into a by-value structure for
    // the call.
    val controllerBoundsByValue = WinRectByValue(
      controllerClientRect.left,
      controllerClientRect.top,
      controllerClientRect.right,
      controllerClientRect.bottom,
    )
    checkHResult(
      "ICoreWebView2Controller.put_Bounds",
      invokeComMethod(ctrl, WebView2VTable.CTRL_PUT_BOUNDS, controllerBoundsByValue),
    )
    lastAppliedBounds = nextBounds
    // Logging problems are reported as perf warnings and never fail the bounds update.
    runCatching {
      logControllerStateOnSta("after-put_Bounds")
    }.onFailure { failure ->
      perfWarn("Failed to log WebView2 controller state after applying bounds.", failure)
    }
  }

  /**
   * Treats a controller that fails the get_IsVisible probe as stale. It closes both the controller
   * and the container so the next show() rebuilds them; in loadUrl the URL then stays pending
   * until that show().
   */
  private fun recoverInvalidControllerStateOnSta(reason: String) {
    if (controllerPtr == null) return
    if (isControllerOperationalOnSta()) return

    if (isBroPerfStatsEnabled()) {
      LOG.warn("Detected stale WebView2 controller state before $reason; closing controller/container so the next show can recreate them.")
    }
    closeControllerOnSta()
    destroyContainerOnSta()
  }

  /**
   * The value written into visibleRef is ignored; only whether the call returns S_OK decides the
   * outcome.
   */
  private fun isControllerOperationalOnSta(): Boolean {
    val ctrl = controllerPtr ?: return false
    val visibleRef = Memory(4)
    val hr = invokeComMethod(ctrl, WebView2VTable.CTRL_GET_IS_VISIBLE, visibleRef)
    return hr == S_OK
  }

  /**
   * Handlers and scripts are removed first, while webViewPtr is still set, because their removal
   * calls go through the webview. Close and the two Release calls then drop the references taken
   * in the creation callback.
   */
  private fun closeControllerOnSta() {
    unregisterDiagnosticsHandlersOnSta()
    removeDocumentStartScriptOnSta()
    controllerPtr?.let { ctrl ->
      runCatching {
        checkHResult("ICoreWebView2Controller.Close", invokeComMethod(ctrl, WebView2VTable.CTRL_CLOSE))
      }.onFailure {
        LOG.warn("ICoreWebView2Controller.Close failed during shutdown.", it)
      }
      Unknown(ctrl).Release()
    }
    webViewPtr?.let { wv -> Unknown(wv).Release() }
    controllerPtr = null
    webViewPtr = null
    // Only the controller bounds cache is reset; the container stays and keeps its size.
    lastAppliedBounds = null
    contentReady = false
    hasCommittedContent = false
  }

  /**
   * No-op without a container. Input is detached first, because the detach step reads
   * attachedParentWindowHandle, which is cleared just below.
   */
  private fun destroyContainerOnSta() {
    val containerHwnd = containerWindowHandle ?: return
    detachStaInputFromIdeWindowOnSta()
    // A failed DestroyWindow is only logged, and the handle is forgotten anyway.
    if (!WebView2WindowHostLib.INSTANCE.DestroyWindow(Pointer(containerHwnd))) {
      LOG.warn("DestroyWindow failed for owned WebView2 container 0x${containerHwnd.toString(16)}.")
    }
    containerWindowHandle = null
    attachedParentWindowHandle = null
    attachedHostViewHandle = null
    lastNotifiedParentWindowPosition = null
    lastAppliedContainerBounds = null
    lastAppliedBounds = null
  }

  /**
   * Passes this session into the callback so it can store the environment pointer on the session.
   */
  private fun createEnvironmentCreatedCallback(
    completionLatch: CountDownLatch,
    callbackFailure: AtomicReference<RuntimeException?>,
  ): ComCallbackHandle =
    createComCallbackPointer(EnvironmentCreatedCallback(callbackFailure, this, completionLatch), IID_ENVIRONMENT_COMPLETED_HANDLER)

  /**
   * Builds the controller-created handler. It takes its own references to the controller and
   * webview, checks the pair through WebView2ControllerCreation, publishes it on success and
   * always signals the latch.
   */
  private fun createControllerCreatedCallback(
    completionLatch: CountDownLatch,
    callbackFailure: AtomicReference<RuntimeException?>,
  ): ComCallbackHandle =
    createComCallbackPointer(object : StdCallControllerInvoke {
      override fun invoke(thisPtr: Pointer?, errorCode: Int, controller: Pointer?): Int {
        var retainedController: Pointer? = null
        var retainedWebView: Pointer? = null
        try {
          if (controller != null) {
            // The controller argument is only lent for the duration of this call, so an AddRef is
            // needed to keep it.
            Unknown(controller).AddRef()
            retainedController = controller
          }

          val webViewRef = PointerByReference()
          // getCoreWebView2Hr stays null when no controller was delivered, and the webview is read
          // only when that getter returned 0.
          val getCoreWebView2Hr = when (controller) {
            null -> null
            else -> invokeComMethod(controller, WebView2VTable.CTRL_GET_WEBVIEW, webViewRef)
          }
          val createdWebView = getCoreWebView2Hr?.takeIf { it == 0 }?.let { webViewRef.value }
          if (createdWebView != null) {
            Unknown(createdWebView).AddRef()
            retainedWebView = createdWebView
          }
          val result = WebView2ControllerCreationResult(
            callbackHr = errorCode,
            controller = controller,
            getCoreWebView2Hr = getCoreWebView2Hr,
            webView = createdWebView,
          )
          // If the result is incomplete, the cleanup lambda releases the webview and closes and
          // releases the controller before the failure propagates to the catch below.
          val handles = WebView2ControllerCreation.requireCompleted(result, cleanupPartialController = {
            retainedWebView?.let { releaseComPointer(it) }
            retainedWebView = null
            retainedController?.let { closeCreatedController(it) }
            retainedController = null
          })
          controllerPtr = handles.controller
          webViewPtr = handles.webView
        }
        catch (failure: Throwable) {
          // Non-runtime throwables are wrapped, so the waiting code always rethrows a
          // RuntimeException.
          callbackFailure.set(failure as? RuntimeException ?: IllegalStateException("WebView2 controller creation callback crashed.", failure))
          LOG.warn("WebView2 controller creation callback failed.", failure)
        }
        finally {
          // The latch is signalled on every path, so the STA wait ends at once instead of running
          // into its 10-second timeout.
          completionLatch.countDown()
        }
        // Hands the creation HRESULT it received back to the native caller unchanged.
        return errorCode
      }
    }, IID_CONTROLLER_COMPLETED_HANDLER)

  /**
   * Every callback object goes through here, so it is registered in callbackHandles before its
   * pointer can reach native code.
   */
  private fun createComCallbackPointer(invokeCallback: Callback, interfaceId: ComGuid): ComCallbackHandle {
    val handle = ComCallbackHandle(interfaceId, invokeCallback)
    callbackHandles += handle
    return handle
  }

  private fun releaseCallbackHandle(handle: ComCallbackHandle) {
    callbackHandles.remove(handle)
  }

  /**
   * Releases the handle only if the callback has already run. After a timeout the callback can
   * still arrive, so the handle stays registered.
   */
  private fun releaseCallbackHandleIfCompleted(completionLatch: CountDownLatch, handle: ComCallbackHandle) {
    if (completionLatch.count == 0L) {
      releaseCallbackHandle(handle)
    }
  }

  /**
   * Waits in 50 ms slices and pumps messages between slices, because the completion arrives
   * through this thread's message loop. Example: a callback dispatched after about 120 ms is seen
   * on the third await; after 10 seconds an unavailable-runtime startup exception is thrown.
   */
  private fun waitForCompletionOnSta(latch: CountDownLatch, operationName: String) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!latch.await(50, TimeUnit.MILLISECONDS)) {
      pumpMessages()
      if (System.currentTimeMillis() > deadline) {
        throw ExternalWebViewStartupException(
          reason = ExternalWebViewUnavailableReason.BACKEND_RUNTIME_UNAVAILABLE,
          message = "$operationName timed out after 10 seconds.",
        )
      }
    }
  }

  /**
   * Drains every queued message without blocking and returns as soon as the queue is empty.
   */
  private fun pumpMessages() {
    val msg = WinUser.MSG()
    // 1 = PM_REMOVE
    while (User32.INSTANCE.PeekMessage(msg, null, 0, 0, 1)) {
      User32.INSTANCE.TranslateMessage(msg)
      User32.INSTANCE.DispatchMessage(msg)
    }
  }

  /**
   * A COM interface pointer points to its vtable pointer. The method address is read at
   * vtableIndex times the pointer size, e.g. byte 24 for slot 3 on a 64-bit JVM. The interface
   * pointer is prepended as the implicit first argument, and the HRESULT comes back as an int.
   */
  private fun invokeComMethod(interfacePtr: Pointer, vtableIndex: Int, vararg args: Any?): Int {
    val vtable = interfacePtr.getPointer(0)
    val methodPtr = vtable.getPointer(Native.POINTER_SIZE.toLong() * vtableIndex.toLong())
    // ALT_CONVENTION selects stdcall, the calling convention COM methods use on 32-bit Windows.
    val function = Function.getFunction(methodPtr, Function.ALT_CONVENTION)
    return function.invokeInt(arrayOf<Any?>(interfacePtr, *args))
  }

  /**
   * Slot 0 is IUnknown::QueryInterface. The IID is copied into a 16-byte native buffer.
   * E_NOINTERFACE maps to null and any other failure throws; a returned pointer carries a
   * reference that the caller must release.
   */
  private fun queryInterface(interfacePtr: Pointer, interfaceId: ComGuid): Pointer? {
    val iid = Memory(COM_GUID_SIZE.toLong()).apply {
      write(0, interfaceId.bytes, 0, interfaceId.bytes.size)
    }
    val outRef = PointerByReference()
    return when (val hr = invokeComMethod(interfacePtr, 0, iid, outRef)) {
      E_NOINTERFACE -> null
      S_OK -> outRef.value
      else -> error("QueryInterface failed for IID ${formatGuid(interfaceId)} with HRESULT ${WebView2ControllerCreation.formatHResult(hr)}.")
    }
  }

  /**
   * Only S_OK passes. Any other value, including positive success codes, throws
   * IllegalStateException with the HRESULT in hex.
   */
  private fun checkHResult(methodName: String, hr: Int) {
    check(hr == S_OK) { "$methodName failed with HRESULT 0x${Integer.toHexString(hr)}." }
  }

  /**
   * Runs block on the STA thread and returns its result, or rethrows its exception, on the calling
   * thread. A call made from the STA thread runs inline, because queueing it there would wait on a
   * task that the blocked thread itself has to run.
   */
  private fun <T> runOnStaAndWait(operationName: String, block: () -> T): T {
    awaitStaReady()
    val e = staFailure.get()
    if (e != null) {
      throw startupException("WebView2 STA thread is unavailable.", e)
    }
    if (Thread.currentThread() === staThread) {
      return block()
    }
    val task = StaTask(block)
    staTasks.put(task)
    // After the 10-second wait only show gets a second chance of 5 more seconds, 15 in total. A
    // task that timed out stays queued and may still run later.
    if (!task.completed.await(OPERATION_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
      if (operationName == SHOW_OPERATION_NAME && task.completed.count > 0L) {
        if (isBroPerfStatsEnabled()) {
          LOG.warn("show WebView2 exceeded the primary STA timeout; waiting one additional 5 seconds before failing.")
        }
        if (task.completed.await(SHOW_OPERATION_RETRY_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
          return task.finish()
        }
      }
      error("$operationName timed out waiting for the WebView2 STA thread.")
    }
    return task.finish()
  }

  /**
   * An existing startup exception is passed through unchanged so its original reason is kept.
   */
  private fun startupException(message: String, cause: Throwable?): ExternalWebViewStartupException {
    return if (cause is ExternalWebViewStartupException) cause else ExternalWebViewStartupException(
      reason = ExternalWebViewUnavailableReason.BACKEND_RUNTIME_UNAVAILABLE,
      message = message,
      cause = cause,
    )
  }

  /**
   * Does nothing for a missing path. The stream from Files.walk is closed by use.
   */
  private fun deleteRecursively(path: Path) {
    if (!Files.exists(path)) return
    // Children are deleted before their parent directories.
    Files.walk(path).use { stream ->
      stream.sorted(Comparator.reverseOrder()).forEach { candidate -> Files.deleteIfExists(candidate) }
    }
  }

  /**
   * Used only by the creation callback's cleanup. A failing Close is logged, and the reference is
   * released anyway.
   */
  private fun closeCreatedController(controller: Pointer) {
    runCatching {
      checkHResult("ICoreWebView2Controller.Close", invokeComMethod(controller, WebView2VTable.CTRL_CLOSE))
    }.onFailure {
      LOG.warn("ICoreWebView2Controller.Close failed during partial controller cleanup.", it)
    }
    releaseComPointer(controller)
  }

  private fun releaseComPointer(pointer: Pointer) {
    Unknown(pointer).Release()
  }

  /**
   * Always registers NavigationCompleted, which drives contentReady and lastCommittedUrl. The
   * other four events are diagnostics, registered only while perf stats are enabled. The
   * unregister call first prevents duplicate registrations on re-entry.
   */
  private fun registerDiagnosticsHandlersOnSta(webView: Pointer) {
    unregisterDiagnosticsHandlersOnSta()
    registerNavigationCompletedOnSta(webView)
    if (!isBroPerfStatsEnabled()) {
      return
    }
    registerNavigationStartingOnSta(webView)
    registerContentLoadingOnSta(webView)
    registerProcessFailedOnSta(webView)
    registerDomContentLoadedOnSta(webView)
  }

  /**
   * Safe to call whether or not each event was registered: each unregister step does nothing
   * native when its token is null.
   */
  private fun unregisterDiagnosticsHandlersOnSta() {
    unregisterDomContentLoadedOnSta()
    unregisterProcessFailedOnSta()
    unregisterNavigationCompletedOnSta()
    unregisterContentLoadingOnSta()
    unregisterNavigationStartingOnSta()
  }

  /**
   * Shared pattern for each add_* registration: a new callback, a token buffer filled by the
   * native call, the handle dropped again if the call fails, and fields stored only after success.
   */
  private fun registerNavigationStartingOnSta(webView: Pointer) {
    unregisterNavigationStartingOnSta()

    // Receives the event registration token written by the add_* call.
    val token = Memory(8L)
    val handler = createNavigationStartingCallback()
    try {
      checkHResult(
        "ICoreWebView2.add_NavigationStarting",
        invokeComMethod(webView, WebView2VTable.WV_ADD_NAVIGATION_STARTING, handler.pointer, token),
      )
    }
    catch (e: Throwable) {
      releaseCallbackHandle(handler)
      throw e
    }

    navigationStartingHandler = handler
    navigationStartingToken = token
  }

  private fun unregisterNavigationStartingOnSta() {
    // Without a webview there is nothing to call remove on, so only the fields are cleared.
    val webView = webViewPtr ?: run {
      navigationStartingHandler = null
      navigationStartingToken = null
      return
    }
    // The removal goes through the shared unregisterStandardHandler steps. perfOnly means a
    // failure is reported only as a perf warning.
    unregisterStandardHandler(
      interfacePtr = webView,
      token = navigationStartingToken,
      removeSlot = WebView2VTable.WV_REMOVE_NAVIGATION_STARTING,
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
        invokeComMethod(webView, WebView2VTable.WV_ADD_CONTENT_LOADING, handler.pointer, token),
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
      removeSlot = WebView2VTable.WV_REMOVE_CONTENT_LOADING,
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
        invokeComMethod(webView, WebView2VTable.WV_ADD_NAVIGATION_COMPLETED, handler.pointer, token),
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
    // Unlike the diagnostic events, a failure to remove this handler is always logged as a
    // warning.
    unregisterStandardHandler(
      interfacePtr = webView,
      token = navigationCompletedToken,
      removeSlot = WebView2VTable.WV_REMOVE_NAVIGATION_COMPLETED,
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
        invokeComMethod(webView, WebView2VTable.WV_ADD_PROCESS_FAILED, handler.pointer, token),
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
      removeSlot = WebView2VTable.WV_REMOVE_PROCESS_FAILED,
      removeMethodName = "ICoreWebView2.remove_ProcessFailed",
      handler = processFailedHandler,
      failureMessage = "Failed to remove WebView2 ProcessFailed handler.",
      perfOnly = true,
    )
    processFailedHandler = null
    processFailedToken = null
  }

  /**
   * DOMContentLoaded lives on the second webview interface, so a runtime without it skips the
   * event with a perf warning. The queried interface is released right after add, while the
   * registration stays on the webview.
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
          invokeComMethod(webView2, WebView2VTable.WV2_ADD_DOM_CONTENT_LOADED, handler.pointer, token),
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

  /**
   * Queries the second interface again to remove the handler. When the webview, the token or the
   * interface is missing, it only releases the handle and clears the fields.
   */
  private fun unregisterDomContentLoadedOnSta() {
    val webView = webViewPtr
    val handler = domContentLoadedHandler
    val token = domContentLoadedToken
    if (webView != null && token != null) {
      val webView2 = queryInterface(webView, IID_WEBVIEW2_2)
      if (webView2 != null) {
        try {
          runCatching {
            checkHResult(
              "ICoreWebView2_2.remove_DOMContentLoaded",
              invokeComMethod(webView2, WebView2VTable.WV2_REMOVE_DOM_CONTENT_LOADED, token.getLong(0)),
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
   * The token buffer is read as a 64-bit value and passed by value to the remove slot. The handle
   * is released from callbackHandles even if removal failed.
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
      // Starts a new trace carrying the native navigation id. If the URI getter fails, the start
      // URL falls back to the pending URL, then the last committed one. The callback always
      // returns 0, so a failure here never reaches the native caller.
      override fun invoke(thisPtr: Pointer?, sender: Pointer?, args: Pointer?): Int {
        return try {
          val navigationId = args?.let { readLongEventArg(it, WebView2VTable.NAV_START_ARGS_GET_NAVIGATION_ID) }
          val startUrl = args?.let { readWideStringGetterResult(it, WebView2VTable.NAV_START_ARGS_GET_URI) }
          val trace = NavigationTrace(
            controllerGeneration = controllerGeneration,
            navigationId = navigationId,
            startUrl = startUrl ?: pendingUrl ?: lastCommittedUrl,
            startedAtMillis = System.currentTimeMillis(),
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
          val navigationId = args?.let { readLongEventArg(it, WebView2VTable.CONTENT_LOADING_ARGS_GET_NAVIGATION_ID) }
          // Attaches the timing to the trace for this navigation id, starting a new trace if the
          // id differs from the current one.
          val trace = traceForNavigation(navigationId)
          trace.contentLoadingAtMillis = System.currentTimeMillis()
          trace.contentLoadingSeen = true
          trace.contentLoadingIsErrorPage = args?.let { readBooleanEventArg(it, WebView2VTable.CONTENT_LOADING_ARGS_GET_IS_ERROR_PAGE) }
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
      // The main state transition of a load. It records the outcome on the trace, sets readiness,
      // updates the committed URL on success and re-applies native visibility.
      override fun invoke(thisPtr: Pointer?, sender: Pointer?, args: Pointer?): Int {
        return try {
          val navigationId = args?.let { readLongEventArg(it, WebView2VTable.NAV_COMPLETED_ARGS_GET_NAVIGATION_ID) }
          val trace = traceForNavigation(navigationId)
          // Missing args or a failing get_IsSuccess both count as failure.
          val isSuccess = args?.let { isNavigationCompletedSuccessfully(it) } == true
          trace.navigationCompletedAtMillis = System.currentTimeMillis()
          trace.navigationCompletedSuccess = isSuccess
          trace.webErrorStatus = args?.let { readIntEventArg(it, WebView2VTable.NAV_COMPLETED_ARGS_GET_WEB_ERROR_STATUS) }
          // Prefers the webview's live Source and falls back to the URL the trace started with.
          trace.completedUrl = webViewPtr?.let { readCurrentSourceOnSta(it) } ?: trace.startUrl
          if (isSuccess) {
            lastCommittedUrl = trace.completedUrl?.takeIf { it.isNotBlank() } ?: lastCommittedUrl
          }
          // A failed navigation clears readiness even if an earlier page was committed, but
          // hasCommittedContent is never reset here.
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
              // With perf stats on, a DOM probe is scheduled 400 ms later. It runs only if the
              // controller generation is unchanged and the navigation id still matches or is
              // unknown.
              scheduleProbeOnSta(
                delayMs = DELAYED_PROBE_DELAY_MS,
                operationName = "run delayed WebView2 DOM probe",
                expectedControllerGeneration = trace.controllerGeneration,
                expectedNavigationId = trace.navigationId,
                phase = "NavigationCompleted+400ms",
              )
            }
          }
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

  private fun createDomContentLoadedCallback(): ComCallbackHandle {
    val callback = object : StdCallDomContentLoadedInvoke {
      override fun invoke(thisPtr: Pointer?, sender: Pointer?, args: Pointer?): Int {
        return try {
          // Records when the DOM became ready and schedules an immediate probe. The probe still
          // goes through the scheduler thread and then waits for the STA, which is busy with this
          // callback until it returns.
          val navigationId = args?.let { readLongEventArg(it, WebView2VTable.DOM_CONTENT_LOADED_ARGS_GET_NAVIGATION_ID) }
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
          // Uses the current trace's own navigation id, so a process failure joins the current
          // trace unless the controller has changed since.
          val trace = traceForNavigation(navigationTrace.navigationId)
          trace.processFailedKind = args?.let { readIntEventArg(it, WebView2VTable.PROCESS_FAILED_ARGS_GET_KIND) }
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
      // The completion carries either a failing HRESULT or the new script's id as a native wide
      // string. onCompleted runs in finally, so the waiter wakes in both cases.
      override fun invoke(thisPtr: Pointer?, errorCode: Int, id: Pointer?): Int {
        try {
          if (errorCode != S_OK) {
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
          onCompleted()
        }
        return S_OK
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
      // On success the script result arrives as JSON text and is copied into resultRef. The latch
      // is counted down in finally, so executeScriptOnSta always wakes.
      override fun invoke(thisPtr: Pointer?, errorCode: Int, resultObjectAsJson: Pointer?): Int {
        try {
          if (errorCode != S_OK) {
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
          completionLatch.countDown()
        }
        return S_OK
      }
    }
    return createComCallbackPointer(callback, IID_EXECUTE_SCRIPT_COMPLETED_HANDLER)
  }

  private fun isNavigationCompletedSuccessfully(args: Pointer): Boolean {
    val successRef = Memory(4L)
    // Slot 3 is get_IsSuccess; the native BOOL is a 4-byte int.
    val hr = invokeComMethod(args, WebView2VTable.NAV_COMPLETED_ARGS_GET_IS_SUCCESS, successRef)
    // A failing getter is reported as an unsuccessful navigation.
    if (hr != S_OK) {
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

  /**
   * Reads the webview's Source property. A blank value becomes null, so callers fall through to
   * their cached URLs.
   */
  private fun readCurrentSourceOnSta(webView: Pointer): String? {
    return readWideStringProperty(webView, WebView2VTable.WV_GET_SOURCE)?.takeIf(String::isNotBlank)
  }

  /**
   * The callee allocates the returned string. It is copied into a Java String and then freed with
   * CoTaskMemFree, even if the copy throws.
   */
  private fun readWideStringGetterResult(interfacePtr: Pointer, getterSlot: Int): String? {
    val valueRef = PointerByReference()
    val hr = invokeComMethod(interfacePtr, getterSlot, valueRef)
    if (hr != S_OK) {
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
      Ole32.INSTANCE.CoTaskMemFree(valuePointer)
    }
  }

  /**
   * A failing getter returns false, which callers cannot tell apart from a real FALSE.
   */
  private fun readBooleanEventArg(interfacePtr: Pointer, getterSlot: Int): Boolean {
    val valueRef = Memory(4L)
    val hr = invokeComMethod(interfacePtr, getterSlot, valueRef)
    if (hr != S_OK) {
      if (isBroPerfStatsEnabled()) {
        LOG.warn("WebView2 BOOL event arg getter at slot $getterSlot failed with HRESULT ${WebView2ControllerCreation.formatHResult(hr)}.")
      }
      return false
    }

    return valueRef.getInt(0L) != 0
  }

  /**
   * Returns null when the getter fails, so callers can tell a missing value from 0.
   */
  private fun readIntEventArg(interfacePtr: Pointer, getterSlot: Int): Int? {
    val valueRef = Memory(Int.SIZE_BYTES.toLong())
    val hr = invokeComMethod(interfacePtr, getterSlot, valueRef)
    if (hr != S_OK) {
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
    if (hr != S_OK) {
      if (isBroPerfStatsEnabled()) {
        LOG.warn("WebView2 LONG event arg getter at slot $getterSlot failed with HRESULT ${WebView2ControllerCreation.formatHResult(hr)}.")
      }
      return null
    }

    return valueRef.getLong(0L)
  }

  /**
   * The reason is available only through the second args interface. A runtime without it yields
   * null, shown as "unavailable" in the ProcessFailed log.
   */
  private fun readProcessFailedReason(args: Pointer): Int? {
    val args2 = queryInterface(args, IID_PROCESS_FAILED_ARGS2) ?: return null
    return try {
      readIntEventArg(args2, WebView2VTable.PROCESS_FAILED_ARGS2_GET_REASON)
    }
    finally {
      releaseComPointer(args2)
    }
  }

  /**
   * Starts a new trace when the controller generation changed, or when both ids are known and
   * differ. Example: current id 5 and event id 7 give a new trace with id 7; current id null and
   * event id 7 give the same trace with id 7 filled in; an event id of null keeps the current
   * trace unchanged.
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
        startUrl = pendingUrl ?: lastCommittedUrl,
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

  /**
   * Delays on the scheduler thread, then runs the probe on the STA. Disposal is checked before
   * queueing, and the generation and navigation id are checked again on the STA, so a probe for a
   * replaced controller or a later navigation does nothing.
   */
  private fun scheduleProbeOnSta(
    delayMs: Long,
    operationName: String,
    expectedControllerGeneration: Int,
    expectedNavigationId: Long?,
    phase: String,
  ) {
    diagnosticsScheduler.schedule(
      {
        if (!disposed.get() && !staShutdown.get()) {
          runCatching {
            runOnStaAndWait(operationName) {
              val trace = navigationTrace
              if (trace.controllerGeneration != expectedControllerGeneration) {
                return@runOnStaAndWait
              }

              // A probe is skipped only when both ids are known and differ.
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

  /**
   * The trace is captured before the script runs, so the result is recorded on the navigation that
   * was current when the probe started, even if another one began during the wait.
   */
  private fun runDomProbeOnSta(phase: String) {
    val webView = webViewPtr ?: return
    val trace = navigationTrace
    val probeResult = runCatching {
      executeScriptOnSta(webView, WindowsEmbeddedWebContentProfile.buildDomProbeScript())
    }

    probeResult.onSuccess { rawResult ->
      val parseResult = WindowsWebView2Diagnostics.parseProbeResult(rawResult)
      trace.lastProbePhase = phase
      trace.lastProbeSummary = parseResult.describe()

      // Runs whether or not perf stats are enabled; only the logging below is gated.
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

  /**
   * Lets a probe that finds useful content mark the page ready before NavigationCompleted arrives.
   * It never lowers readiness, and does nothing when the page is already ready.
   */
  private fun maybePromoteContentReadyFromProbe(parseResult: WebView2ProbeParseResult) {
    val probe = (parseResult as? WebView2ProbeParseResult.Success)?.probe ?: return
    if (!probe.looksUseful() || contentReady) {
      return
    }

    contentReady = true
    hasCommittedContent = true
    probe.href?.takeIf(String::isNotBlank)?.let { lastCommittedUrl = it }
    // Re-applies visibility so the native state matches desiredVisible now that content is ready.
    applyNativeVisibilityOnSta()
    if (isBroPerfStatsEnabled()) {
      LOG.info("Promoted WebView2 readiness from DOM probe [controllerGeneration=$controllerGeneration, navigationId=${navigationTrace.navigationId}, href=${probe.href ?: ""}].")
    }
  }

  /**
   * Blocking wrapper around ExecuteScript. It waits up to 10 seconds, pumping messages, and
   * returns the JSON result text, which may be null.
   */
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
          WebView2VTable.WV_EXECUTE_SCRIPT,
          WString(javaScript),
          callbackHandle.pointer,
        ),
      )
      waitForCompletionOnSta(completionLatch, operationName = "ExecuteScript")
      callbackFailure.get()?.let { throw it }
      return resultRef.get()
    }
    finally {
      callbackHandle?.let { releaseCallbackHandleIfCompleted(completionLatch, it) }
    }
  }

  /**
   * Without a webview the ids are forgotten without any native call. Each removal failure is
   * logged and the loop goes on, and the list is always emptied at the end.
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
          hr = invokeComMethod(webView, WebView2VTable.WV_REMOVE_SCRIPT_TO_EXECUTE_ON_DOCUMENT_CREATED, WString(scriptId)),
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

  /**
   * Flags a mismatch when any width or height ratio between the page's viewport and the container
   * client area falls outside 0.67 to 1.5. Example: a client width of 800 and innerWidth of 1600
   * give 2.00. A zero-size client area is skipped so no ratio divides by zero.
   */
  private fun logViewportMismatchOnSta(parsed: WebView2ProbeParseResult) {
    val success = parsed as? WebView2ProbeParseResult.Success ?: return
    val probe = success.probe
    val containerHwnd = containerWindowHandle ?: return
    val client = queryContainerClientRect(containerHwnd) ?: return
    val clientWidth = client.right - client.left
    val clientHeight = client.bottom - client.top
    if (clientWidth <= 0 || clientHeight <= 0) {
      return
    }

    val widthRatio = probe.windowInnerWidth.toDouble() / clientWidth.toDouble()
    val heightRatio = probe.windowInnerHeight.toDouble() / clientHeight.toDouble()
    // Visual viewport ratios are computed only for positive sizes; otherwise they are left out of
    // the check.
    val visualWidthRatio = if (probe.visualViewportWidth > 0) probe.visualViewportWidth.toDouble() / clientWidth.toDouble() else null
    val visualHeightRatio = if (probe.visualViewportHeight > 0) probe.visualViewportHeight.toDouble() / clientHeight.toDouble() else null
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

  /**
   * Reads the live Source and the client rectangle even when perf stats are off, but only logs
   * when they are on.
   */
  private fun logNativeSurfaceStateOnSta(reason: String) {
    val nativeContainerWindowHandle = containerWindowHandle
    val nativeControllerPtr = controllerPtr
    val nativeWebViewPtr = webViewPtr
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

  /**
   * Makes three getter calls on the controller. Each failure becomes null rather than an
   * exception.
   */
  private fun logControllerStateOnSta(reason: String) {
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

  private fun readControllerBoundsOnSta(nativeControllerPtr: Pointer): RectSnapshot? {
    val boundsRef = WinRectByReference()
    val hr = invokeComMethod(nativeControllerPtr, WebView2VTable.CTRL_GET_BOUNDS, boundsRef)
    if (hr != S_OK) {
      if (isBroPerfStatsEnabled()) {
        LOG.warn(
          "ICoreWebView2Controller.get_Bounds failed with HRESULT ${WebView2ControllerCreation.formatHResult(hr)}.",
        )
      }
      return null
    }
    // Copies the native RECT written by get_Bounds into the JNA structure's fields before they are
    // read.
    boundsRef.read()
    return RectSnapshot(boundsRef.left, boundsRef.top, boundsRef.right, boundsRef.bottom)
  }

  private fun readControllerVisibilityOnSta(nativeControllerPtr: Pointer): Boolean? {
    val isVisibleRef = Memory(4)
    val hr = invokeComMethod(nativeControllerPtr, WebView2VTable.CTRL_GET_IS_VISIBLE, isVisibleRef)
    if (hr != S_OK) {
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
    // ZoomFactor is a native double, so the result buffer is 8 bytes.
    val zoomFactorRef = Memory(8)
    val hr = invokeComMethod(nativeControllerPtr, WebView2VTable.CTRL_GET_ZOOM_FACTOR, zoomFactorRef)
    if (hr != S_OK) {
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
   * Creates an empty child window of the predefined Static class with zero size and no WS_VISIBLE
   * style, so it stays hidden and unsized until applyBoundsOnSta and showContainerOnSta run. The
   * clip styles keep it from painting over its siblings and children.
   */
  private fun createContainerWindow(parentHwnd: Long): Long {
    val styleFlags = WS_CHILD or WS_CLIPSIBLINGS or WS_CLIPCHILDREN
    val handle = WebView2WindowHostLib.INSTANCE.CreateWindowExW(
      0,
      WString(CONTAINER_WINDOW_CLASS),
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
    // A null or zero handle means creation failed, and is reported as an error.
    val hwnd = handle?.let(Pointer::nativeValue) ?: 0L
    if (hwnd == 0L) {
      error("CreateWindowExW failed while creating the owned WebView2 container for parent 0x${parentHwnd.toString(16)}.")
    }
    return hwnd
  }

  private fun requireContainerWindowHandle(): Long {
    return containerWindowHandle ?: error("Owned WebView2 container HWND is unavailable on the STA thread.")
  }

  private fun showContainerOnSta() {
    val nativeContainerWindowHandle = containerWindowHandle ?: return
    // SW_SHOWNOACTIVATE shows the window without activating it, so keyboard focus stays where it
    // was.
    WebView2WindowHostLib.INSTANCE.ShowWindow(Pointer(nativeContainerWindowHandle), SW_SHOWNOACTIVATE)
  }

    /**
     * Only the container is hidden. The controller's IsVisible is not changed, so the next show
     * just shows the container again.
     */
    private fun hideContainerOnSta() {
        containerWindowHandle?.let { windowHandle ->
            WebView2WindowHostLib.INSTANCE.ShowWindow(Pointer(windowHandle), SW_HIDE)
        }
    }

    /**
     * Returns the window's top-left corner in screen coordinates, or null if the call fails. It is
     * used only to detect parent moves.
     */
    private fun queryParentWindowOrigin(parentHwnd: Long): Point? {
        val rect = WinDef.RECT()
        val ok = User32.INSTANCE.GetWindowRect(WinDef.HWND(Pointer(parentHwnd)), rect)
        return if (ok) Point(rect.left, rect.top) else null
    }

    /**
     * Client coordinates always start at 0,0, so right and bottom are the usable width and height.
     */
    private fun queryContainerClientRect(containerHwnd: Long): WinDef.RECT? {
        val rect = WinDef.RECT()
        val ok = WebView2WindowHostLib.INSTANCE.GetClientRect(Pointer(containerHwnd), rect)
        return if (ok) rect else null
    }

    /**
     * When visible, the controller's IsVisible is set to TRUE (passed as the BOOL value 1) before
     * the container is shown; when hidden, only the container is hidden. A failure while logging
     * is reported as a perf warning and does not fail the call.
     */
    private fun applyNativeVisibilityOnSta() {
        if (desiredVisible) {
            controllerPtr?.let { controller ->
                val hr = invokeComMethod(controller, WebView2VTable.CTRL_PUT_IS_VISIBLE, 1)
                checkHResult("ICoreWebView2Controller.put_IsVisible(TRUE)", hr)
            }
            showContainerOnSta()
        } else {
            hideContainerOnSta()
        }
        try {
            logControllerStateOnSta("after-applyNativeVisibility")
        } catch (e: Throwable) {
            perfWarn("Failed to log WebView2 controller state after applying native visibility.", e)
        }
    }

    private fun checkWin32(methodName: String, success: Boolean) {
        if (!success) {
            error("$methodName failed.")
        }
    }

    /**
     * A hand-built COM object around one Java callback. pointer points to a vtable pointer, the
     * vtable holds four function pointers, and invokeComMethod-style callers find the handler's
     * Invoke in slot 3. Reaching a reference count of zero frees nothing; the native memory lives
     * as long as this object is reachable, which callbackHandles ensures while it is registered.
     */
    private class ComCallbackHandle(
        interfaceId: ComGuid,
        private val invokeCallback: Callback,
    ) {
        private val supportedIids = listOf(IID_IUNKNOWN, interfaceId)
        private val refCount = AtomicInteger(1)

        private val queryInterface = object : StdCallQueryInterface {
            override fun invoke(thisPtr: Pointer?, riid: Pointer?, ppvObject: Pointer?): Int {
                // Per COM rules the out pointer is cleared first, so a failing call never leaves a
                // stale value in it.
                if (ppvObject == null) return E_POINTER
                ppvObject.setPointer(0, Pointer.NULL)
                if (thisPtr == null || riid == null) return E_NOINTERFACE
                // Answers only for IUnknown and the handler's own interface, comparing the raw 16
                // bytes of the requested IID.
                if (supportedIids.none { riid.matchesGuid(it) }) return E_NOINTERFACE
                ppvObject.setPointer(0, thisPtr)
                // A successful query hands out a new reference, so the count goes up.
                addRef.invoke(thisPtr)
                return S_OK
            }
        }

        private val addRef = object : StdCallRefCount {
            override fun invoke(thisPtr: Pointer?): Int = refCount.incrementAndGet()
        }

        private val release = object : StdCallRefCount {
            // The count never goes below zero, even if Release is called too often.
            override fun invoke(thisPtr: Pointer?): Int = refCount.updateAndGet { current ->
                if (current > 0) current - 1 else 0
            }
        }

        // IUnknown slots (QueryInterface, AddRef, Release) followed by the interface's Invoke.
        private val vtable = Memory((Native.POINTER_SIZE * 4).toLong()).apply {
            setPointer(0, CallbackReference.getFunctionPointer(queryInterface))
            setPointer(Native.POINTER_SIZE.toLong(), CallbackReference.getFunctionPointer(addRef))
            setPointer((Native.POINTER_SIZE * 2).toLong(), CallbackReference.getFunctionPointer(release))
            setPointer((Native.POINTER_SIZE * 3).toLong(), CallbackReference.getFunctionPointer(invokeCallback))
        }

        /**
         * Native code receives this address; its first word is the vtable, exactly the layout that
         * a COM caller dereferences.
         */
        val pointer: Pointer = Memory(Native.POINTER_SIZE.toLong()).apply {
            setPointer(0, vtable)
        }
    }

    companion object {
        /**
         * Asks the registry through the reg command-line tool, using one query under each of two
         * HKLM paths. A path counts as found when reg exits with 0 and its output contains the
         * value name pv.
         */
        private fun isWebView2RuntimeInstalled(): Boolean = try {
            val regPaths = listOf(
                "SOFTWARE\\WOW6432Node\\Microsoft\\EdgeUpdate\\Clients\\{F3017226-FE2A-4295-8BDF-00C3A9A7E4C5}",
                "SOFTWARE\\Microsoft\\EdgeUpdate\\Clients\\{F3017226-FE2A-4295-8BDF-00C3A9A7E4C5}"
            )
            regPaths.any { regPath ->
                try {
                    val process = ProcessBuilder(
                        "reg", "query",
                        "HKLM\\$regPath",
                        "/v", "pv"
                    ).redirectErrorStream(true).start()
                    // Each query gets 5 seconds. A process still running after that is killed and
                    // counted as not found.
                    val finished = process.waitFor(5, TimeUnit.SECONDS)
                    if (!finished) {
                        process.destroyForcibly()
                        false
                    } else {
                        val output = InputStreamReader(process.inputStream, Charsets.UTF_8).buffered().readText()
                        process.exitValue() == 0 && output.contains("pv")
                    }
                } catch (_: Exception) {
                    false
                }
            }
        } catch (e: Exception) {
            // If the check cannot run at all, the runtime is assumed present, so a broken check
            // does not block startup.
            LOG.debug("WebView2 runtime registry check failed: ${e.message}")
            // Assume runtime is present.
            true
        }

        /**
         * Cheap checks run before any session is created. It returns null when the session can be
         * tried, BACKEND_NOT_BUNDLED when the loader DLL resource for this architecture is
         * missing, and BACKEND_RUNTIME_UNAVAILABLE when the registry check finds no runtime.
         */
        fun preflightCheck(): ExternalWebViewUnavailableReason? {
            val arch = System.getProperty("os.arch", "").lowercase()
            // Example: os.arch "aarch64" selects the arm64 directory. Any architecture not listed
            // falls back to x64.
            val archDir = when {
                arch.contains("amd64") || arch.contains("x86_64") -> "x64"
                arch.contains("aarch64") || arch.contains("arm64") -> "arm64"
                else -> "x64"
            }
            val resourcePath = "native-webview/windows/sdk/$archDir/WebView2Loader.dll"
            val resourceUrl = WindowsExternalWebViewSession::class.java.classLoader.getResource(resourcePath)
            if (resourceUrl == null) {
                LOG.warn("WebView2Loader.dll not found at resource path: $resourcePath. Run './gradlew updateWindowsWebView2Sdk' to download the SDK.")
                return ExternalWebViewUnavailableReason.BACKEND_NOT_BUNDLED
            }
            LOG.info("Bundled WebView2 SDK version: ${WebView2VTable.readBundledSdkVersion() ?: "unknown"}.")
            if (!isWebView2RuntimeInstalled()) {
                LOG.warn("WebView2 Evergreen runtime not detected. Install it from https://developer.microsoft.com/en-us/microsoft-edge/webview2/")
                return ExternalWebViewUnavailableReason.BACKEND_RUNTIME_UNAVAILABLE
            }
            return null
        }

        /**
         * The constructor loads the DLL, starts the STA thread and creates the environment, so
         * this can throw ExternalWebViewStartupException.
         */
        fun create(): WindowsExternalWebViewSession = WindowsExternalWebViewSession()
    }

  /**
   * A diagnostics record for one navigation, filled in field by field by the event callbacks and
   * DOM probes. Only controllerGeneration is fixed; everything else starts null, false or 0 and is
   * set as events arrive.
   */
  internal data class NavigationTrace(
    val controllerGeneration: Int,
    var navigationId: Long? = null,
    var startUrl: String? = null,
    var completedUrl: String? = null,
    var startedAtMillis: Long = 0L,
    var contentLoadingSeen: Boolean = false,
    var contentLoadingAtMillis: Long? = null,
    var contentLoadingIsErrorPage: Boolean? = null,
    var domContentLoadedSeen: Boolean = false,
    var domContentLoadedAtMillis: Long? = null,
    var navigationCompletedAtMillis: Long? = null,
    var navigationCompletedSuccess: Boolean? = null,
    var webErrorStatus: Int? = null,
    var processFailedKind: Int? = null,
    var processFailedReason: Int? = null,
    var lastProbePhase: String? = null,
    var lastProbeSummary: String? = null,
  ) {
    /**
     * Formats the URLs, the event flags, the time from start to each event, any process failure
     * and the last probe into one line for logs.
     */
    fun describe(): String =
      buildString {
        append("startUrl=").append(startUrl.orEmpty())
        append(", completedUrl=").append(completedUrl.orEmpty())
        append(", contentLoadingSeen=").append(contentLoadingSeen)
        append(", domContentLoadedSeen=").append(domContentLoadedSeen)
        append(", navigationCompletedSuccess=").append(navigationCompletedSuccess)
        append(", startedToContentLoadingMs=").append(deltaMillis(startedAtMillis, contentLoadingAtMillis))
        append(", startedToDomContentLoadedMs=").append(deltaMillis(startedAtMillis, domContentLoadedAtMillis))
        append(", startedToNavigationCompletedMs=").append(deltaMillis(startedAtMillis, navigationCompletedAtMillis))
        append(", processFailedKind=").append(processFailedKind?.let(WindowsWebView2Diagnostics::describeProcessFailedKind) ?: "none")
        append(", processFailedReason=").append(processFailedReason?.let(WindowsWebView2Diagnostics::describeProcessFailedReason) ?: "none")
        append(", lastProbePhase=").append(lastProbePhase.orEmpty())
        append(", lastProbeSummary=").append(lastProbeSummary.orEmpty())
      }

    /**
     * Null when the event has not been seen. Example: started at 1000 and completed at 1350 gives
     * 350.
     */
    private fun deltaMillis(startMillis: Long, otherMillis: Long?): Long? {
      if (otherMillis == null) {
        return null
      }
      return otherMillis - startMillis
    }
  }

  /**
   * An immutable copy of a RECT. Its data-class equality compares the four ints, which is what the
   * bounds caches rely on for change detection.
   */
  private data class RectSnapshot(
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
  ) {
    constructor(rect: WinDef.RECT) : this(rect.left, rect.top, rect.right, rect.bottom)
  }

  // Runs a block once and hands its result or failure to the thread waiting on `completed`.
  private class StaTask<T>(
    private val block: () -> T,
  ) {
    /**
     * Counted down after run, whether the block succeeded or failed. Waiting on it also makes
     * value and failure visible to the waiting thread.
     */
    val completed = CountDownLatch(1)

    private var value: T? = null
    private var failure: Throwable? = null

    /**
     * Stores any throwable instead of throwing it, so the STA loop continues after a failing task.
     */
    fun run() {
      try {
        value = block()
      } catch (t: Throwable) {
        failure = t
      } finally {
        completed.countDown()
      }
    }

    /**
     * Called on the waiting thread after completed opens. It rethrows the block's failure there,
     * or returns its value.
     */
    fun finish(): T {
      failure?.let { throw it }
      @Suppress("UNCHECKED_CAST")
      return value as T
    }
  }
}

/**
 * Every STA operation waits 10 seconds; only the operation named SHOW_OPERATION_NAME adds
 * SHOW_OPERATION_RETRY_TIMEOUT_MS on top, 15 seconds in total.
 */
private const val OPERATION_TIMEOUT_MS = 10_000L
private const val SHOW_OPERATION_RETRY_TIMEOUT_MS = 5_000L
private const val SHOW_OPERATION_NAME = "show WebView2"

/**
 * The message lambda is evaluated only when perf stats are enabled.
 */
private inline fun perfInfo(message: () -> String) {
  if (isBroPerfStatsEnabled()) LOG.info(message())
}

private inline fun perfWarn(message: () -> String) {
  if (isBroPerfStatsEnabled()) LOG.warn(message())
}

/**
 * Delegates to broPerfWarn with the message and the throwable.
 */
internal fun perfWarn(message: String, throwable: Throwable) {
  LOG.broPerfWarn(message, throwable)
}
/**
 * The delay after NavigationCompleted before the perf-mode DOM probe, matching its
 * "NavigationCompleted+400ms" phase label.
 */
private const val DELAYED_PROBE_DELAY_MS = 400L
private const val COM_GUID_SIZE = 16
/**
 * HRESULT values are compared as signed ints, so the failure codes below are negative.
 */
private const val S_OK = 0
private const val E_NOINTERFACE = -2147467262
private const val E_POINTER = -2147467261
/**
 * Standard Win32 window styles and ShowWindow commands used by createContainerWindow,
 * showContainerOnSta and hideContainerOnSta.
 */
private const val WS_CHILD = 0x40000000
private const val WS_CLIPCHILDREN = 0x02000000
private const val WS_CLIPSIBLINGS = 0x04000000
private const val SW_HIDE = 0
private const val SW_SHOWNOACTIVATE = 4
private const val CONTAINER_WINDOW_CLASS = "Static"

/**
 * Interface ids in COM byte order. Callback handles answer QueryInterface for their own id, and
 * queryInterface asks the runtime for the others.
 */
private val IID_IUNKNOWN = parseComGuid("00000000-0000-0000-C000-000000000046")
private val IID_ENVIRONMENT_COMPLETED_HANDLER = parseComGuid("4e8a3389-c9d8-4bd2-b6b5-124fee6cc14d")
private val IID_CONTROLLER_COMPLETED_HANDLER = parseComGuid("6c4819f3-c9b7-4260-8127-c9f5bde7f68c")
private val IID_WEBVIEW2_2 = parseComGuid("9e8f0cf8-e670-4b5e-b2bc-73e061e3184c")
private val IID_NAVIGATION_STARTING_HANDLER = parseComGuid("9adbe429-f36d-432b-9ddc-f8881fbd76e3")
private val IID_CONTENT_LOADING_HANDLER = parseComGuid("364471e7-f2be-4910-bdba-d72077d51c4b")
private val IID_NAVIGATION_COMPLETED_HANDLER = parseComGuid("d33a35bf-1c49-4f98-93ab-006e0533fe1c")
private val IID_DOM_CONTENT_LOADED_HANDLER = parseComGuid("4bac7e9c-199e-49ed-87ed-249303acf019")
private val IID_PROCESS_FAILED_HANDLER = parseComGuid("79e0aea4-990b-42d9-aa1d-0fcc2e5bc7f1")
private val IID_ADD_SCRIPT_COMPLETED_HANDLER = parseComGuid("b99369f3-9b11-47b5-bc6f-8e7895fcea17")
private val IID_EXECUTE_SCRIPT_COMPLETED_HANDLER = parseComGuid("49511172-cc67-4bca-9923-137112f4c4cc")
private val IID_PROCESS_FAILED_ARGS2 = parseComGuid("4dab9422-46fa-4c3e-a5d2-41d2071d3680")
private val IID_SETTINGS2 = parseComGuid("ee9a0f68-f46c-4e32-ac23-ef8cac224d2a")

// Converts a textual GUID into the little-endian in-memory layout used by COM.
internal fun parseComGuid(guid: String): ComGuid {
  // Expects the five hyphen-separated groups of the usual textual form. Only the group count and
  // the lengths of the last two groups are checked, and a non-hex digit throws
  // NumberFormatException.
  val parts = guid.split("-")
  require(parts.size == 5) { "Invalid GUID: $guid" }
  // Parsed as Long because eight hex digits can exceed Int.MAX_VALUE.
  val data1 = parts[0].toLong(16)
  val data2 = parts[1].toInt(16)
  val data3 = parts[2].toInt(16)
  val data4 = parts[3]
  val data5 = parts[4]
  require(data4.length == 4 && data5.length == 12) { "Invalid GUID: $guid" }

  val bytes = ByteArray(COM_GUID_SIZE)
  // The first three groups are stored least significant byte first. Example: group 12345678
  // becomes the bytes 78 56 34 12, and group 9abc becomes bc 9a.
  bytes[0] = (data1 and 0xff).toByte()
  bytes[1] = ((data1 shr 8) and 0xff).toByte()
  bytes[2] = ((data1 shr 16) and 0xff).toByte()
  bytes[3] = ((data1 shr 24) and 0xff).toByte()
  bytes[4] = (data2 and 0xff).toByte()
  bytes[5] = ((data2 shr 8) and 0xff).toByte()
  bytes[6] = (data3 and 0xff).toByte()
  bytes[7] = ((data3 shr 8) and 0xff).toByte()
  // The last two groups are copied byte by byte in the order they are written.
  bytes[8] = data4.substring(0, 2).toInt(16).toByte()
  bytes[9] = data4.substring(2, 4).toInt(16).toByte()
  for (i in 0 until 6) {
    val start = i * 2
    bytes[10 + i] = data5.substring(start, start + 2).toInt(16).toByte()
  }

  return ComGuid(bytes)
}

/**
 * Reads 16 bytes at the pointer, such as the riid passed to QueryInterface, and compares them
 * exactly with the stored GUID bytes.
 */
internal fun Pointer.matchesGuid(guid: ComGuid): Boolean {
  return getByteArray(0, COM_GUID_SIZE).contentEquals(guid.bytes)
}

/**
 * The inverse of parseComGuid. It reassembles the little-endian first three groups and always
 * prints lowercase hex, used in QueryInterface error messages.
 */
internal fun formatGuid(guid: ComGuid): String {
  val bytes = guid.bytes
  val data1 = (bytes[3].toUByte().toInt() shl 24) or
    (bytes[2].toUByte().toInt() shl 16) or
    (bytes[1].toUByte().toInt() shl 8) or
    bytes[0].toUByte().toInt()
  val data2 = (bytes[5].toUByte().toInt() shl 8) or bytes[4].toUByte().toInt()
  val data3 = (bytes[7].toUByte().toInt() shl 8) or bytes[6].toUByte().toInt()
  val data4 =
    buildString {
      append("%02x".format(bytes[8].toUByte().toInt()))
      append("%02x".format(bytes[9].toUByte().toInt()))
    }
  val data5 =
    (10 until 16).joinToString("") {
      bytes[it].toUByte().toInt().toString(16).padStart(2, '0')
    }
  return "%08x-%04x-%04x-%s-%s".format(data1, data2, data3, data4, data5)
}

/**
 * Runs a native callback body and turns any throwable into a call to onFailure plus
 * fallbackResult, so an exception never propagates into the native caller.
 */
internal inline fun guardNativeComCallback(
  callbackName: String,
  fallbackResult: Int = 0,
  onFailure: (String, Throwable) -> Unit,
  block: () -> Int,
): Int = try {
  block()
} catch (failure: Throwable) {
  onFailure("WebView2 $callbackName callback failed.", failure)
  fallbackResult
}
