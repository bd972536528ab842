package com.intellij.bro.webview

import com.intellij.bro.isBroPerfStatsEnabled
import com.sun.jna.Callback
import com.sun.jna.Function
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.COM.Unknown
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinUser
import com.sun.jna.ptr.PointerByReference
import java.awt.Point
import java.nio.file.Files
import java.nio.file.Path
import java.util.Comparator
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

class WindowsExternalWebViewSession : ExternalWebViewSession, ExternalWebViewReadinessProbe,
  ExternalWebViewCurrentUrlProvider, ExternalWebViewLiveUrlProvider {
  private val staTasks = LinkedBlockingQueue<StaTask<*>>()

  private val callbackHandles = mutableListOf<ComCallbackHandle>()
  private val staFailure = AtomicReference<Throwable?>()

  @Volatile private var attachedParentWindowHandle: Long? = null
  @Volatile private var attachedHostViewHandle: Long? = null
  @Volatile private var controllerPtr: Pointer? = null
  @Volatile private var webViewPtr: Pointer? = null
  @Volatile private var containerWindowHandle: Long? = null
  @Volatile private var lastNotifiedParentWindowPosition: Point? = null
  @Volatile private var lastAppliedBounds: RectSnapshot? = null
  @Volatile private var lastAppliedContainerBounds: RectSnapshot? = null
  @Volatile private var contentReady: Boolean = false
  @Volatile private var hasCommittedContent: Boolean = false

  private val staThread: Thread

  private fun applyBoundsOnSta(placement: ExternalWebViewPlacement) {
    val parentHwnd = attachedParentWindowHandle ?: placement.parentWindowHandle
    // Without a container, neither the container nor the controller is touched.
    val containerHwnd = containerWindowHandle ?: return
    val containerBounds = WebView2Geometry.controllerBoundsInContainer(placement.bounds)
    val containerRect = WinDef.RECT().apply {
      left = containerBounds.left
      top = containerBounds.top
      right = containerBounds.right
      bottom = containerBounds.bottom
    }
    val nextContainerBounds = RectSnapshot(containerRect)
    // MoveWindow is skipped when the container rectangle is unchanged. The trailing false asks for
    // no repaint.
    if (nextContainerBounds != lastAppliedContainerBounds) {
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

    val ctrl = controllerPtr ?: return
    val parentWindowPosition = parentHwnd?.let(::queryParentWindowOrigin)
    // The controller is notified only when the parent origin actually moved.
    if (parentWindowPosition != null && parentWindowPosition != lastNotifiedParentWindowPosition) {
      checkHResult(
        "ICoreWebView2Controller.NotifyParentWindowPositionChanged",
        invokeComMethod(ctrl, 23),
      )
      lastNotifiedParentWindowPosition = parentWindowPosition
    }

    // If the client rectangle can't be read, the placement size at origin 0,0 is used instead.
    val controllerClientRect = queryContainerClientRect(containerHwnd) ?: run {
      WinDef.RECT().apply {
        left = 0
        top = 0
        right = placement.bounds.width
        bottom = placement.bounds.height
      }
    }
    val nextBounds = RectSnapshot(controllerClientRect)
    // put_Bounds is skipped when the rectangle matches the last applied one.
    if (nextBounds == lastAppliedBounds) return

    val controllerBoundsByValue = WinRectByValue(
      controllerClientRect.left,
      controllerClientRect.top,
      controllerClientRect.right,
      controllerClientRect.bottom,
    )
    checkHResult(
      "ICoreWebView2Controller.put_Bounds",
      invokeComMethod(ctrl, 6, controllerBoundsByValue),
    )
    // Recorded before logging, so a logging failure neither re-applies bounds nor fails the call.
    lastAppliedBounds = nextBounds
    runCatching {
      logControllerStateOnSta("after-put_Bounds")
    }.onFailure { failure ->
      perfWarn("Failed to log WebView2 controller state after applying bounds.", failure)
    }
  }

  private fun recoverInvalidControllerStateOnSta(reason: String) {
    if (controllerPtr == null) return
    // Reads a value through vtable slot 3 as a probe. Any nonzero HRESULT counts as a stale
    // controller.
    if (isControllerOperationalOnSta()) return

    if (isBroPerfStatsEnabled()) {
      LOG.warn("Detected stale WebView2 controller state before $reason; closing controller/container so the next show can recreate them.")
    }
    // The controller is closed before its container window is destroyed.
    closeControllerOnSta()
    destroyContainerOnSta()
  }

  private fun isControllerOperationalOnSta(): Boolean {
    val ctrl = controllerPtr ?: return false
    // A 4-byte buffer for the BOOL out value.
    val visibleRef = Memory(4)
    val hr = invokeComMethod(ctrl, 3, visibleRef)
    return hr == 0
  }

  private fun closeControllerOnSta() {
    // Handlers and the script are removed while controllerPtr and webViewPtr are still set.
    unregisterDiagnosticsHandlersOnSta()
    removeDocumentStartScriptOnSta()
    controllerPtr?.let { ctrl ->
      runCatching {
        checkHResult("ICoreWebView2Controller.Close", invokeComMethod(ctrl, 24))
      }.onFailure {
        LOG.warn("ICoreWebView2Controller.Close failed during shutdown.", it)
      }
      // Released even when Close failed.
      Unknown(ctrl).Release()
    }
    webViewPtr?.let { wv -> Unknown(wv).Release() }
    controllerPtr = null
    webViewPtr = null
    // Cleared so a recreated controller receives bounds even if they match the old ones.
    lastAppliedBounds = null
    contentReady = false
    hasCommittedContent = false
  }

  private fun destroyContainerOnSta() {
    val containerHwnd = containerWindowHandle ?: return
    detachStaInputFromIdeWindowOnSta()
    if (!WebView2WindowHostLib.INSTANCE.DestroyWindow(Pointer(containerHwnd))) {
      LOG.warn("DestroyWindow failed for owned WebView2 container 0x${containerHwnd.toString(16)}.")
    }
    // Cached handles and bounds are reset so the next container gets a fresh MoveWindow and
    // position notification.
    containerWindowHandle = null
    attachedParentWindowHandle = null
    attachedHostViewHandle = null
    lastNotifiedParentWindowPosition = null
    lastAppliedContainerBounds = null
    lastAppliedBounds = null
  }

  private fun createEnvironmentCreatedCallback(
    completionLatch: CountDownLatch,
    callbackFailure: AtomicReference<RuntimeException?>,
  ): ComCallbackHandle =
    createComCallbackPointer(EnvironmentCreatedInvoke(callbackFailure, this, completionLatch), IID_ENVIRONMENT_COMPLETED_HANDLER)

  private fun createControllerCreatedCallback(
    completionLatch: CountDownLatch,
    callbackFailure: AtomicReference<RuntimeException?>,
  ): ComCallbackHandle =
    createComCallbackPointer(object : StdCallControllerInvoke {
      override fun invoke(thisPtr: Pointer, errorCode: Int, controller: Pointer?): Int {
        var retainedController: Pointer? = null
        var retainedWebView: Pointer? = null
        try {
          if (controller != null) {
            // AddRef keeps the controller alive past this callback; the cleanup lambda releases it
            // again if requireCompleted rejects the result.
            Unknown(controller).AddRef()
            retainedController = controller
          }

          val webViewRef = PointerByReference()
          val getCoreWebView2Hr = when (controller) {
            null -> null
            else -> invokeComMethod(controller, 25, webViewRef)
          }
          val createdWebView = getCoreWebView2Hr?.takeIf { it == 0 }?.let { webViewRef.value }
          if (createdWebView != null) {
            // The webview gets its own AddRef, for the same reason as the controller.
            Unknown(createdWebView).AddRef()
            retainedWebView = createdWebView
          }
          val result = WebView2ControllerCreationResult(
            errorCode = errorCode,
            controller = controller,
            getCoreWebView2Hr = getCoreWebView2Hr,
            webView = createdWebView,
          )
          val handles = WebView2ControllerCreation.requireCompleted(result, cleanupLeakedComponents = {
            retainedWebView?.let { releaseComPointer(it) }
            retainedWebView = null
            retainedController?.let { closeCreatedController(it) }
            retainedController = null
          })
          controllerPtr = handles.controller
          webViewPtr = handles.webView
        }
        catch (failure: Throwable) {
          // Non-runtime throwables are wrapped because callbackFailure only holds
          // RuntimeException.
          callbackFailure.set(failure as? RuntimeException ?: IllegalStateException("WebView2 controller creation callback crashed.", failure))
          LOG.warn("WebView2 controller creation callback failed.", failure)
        }
        finally {
          // Counted down in finally so a waiter is released even when the callback throws.
          completionLatch.countDown()
        }
        return errorCode
      }
    }, IID_CONTROLLER_COMPLETED_HANDLER)

  private fun createComCallbackPointer(invokeCallback: Callback, interfaceId: ComGuid): ComCallbackHandle {
    val handle = ComCallbackHandle(interfaceId, invokeCallback)
    // Handles are kept in this list so their JNA callbacks stay strongly reachable while native
    // code may still call them.
    callbackHandles += handle
    return handle
  }

  private fun releaseCallbackHandle(handle: ComCallbackHandle) {
    callbackHandles.remove(handle)
  }

  private fun releaseCallbackHandleIfCompleted(completionLatch: CountDownLatch, handle: ComCallbackHandle) {
    // A handle whose callback hasn't completed is kept, because the callback can still arrive.
    if (completionLatch.count == 0L) {
      releaseCallbackHandle(handle)
    }
  }

  private fun waitForCompletionOnSta(latch: CountDownLatch, operationName: String) {
    val deadline = System.currentTimeMillis() + 10_000
    // Waits in 50 ms slices and pumps messages between them, so COM completion callbacks on this
    // thread can be dispatched. Otherwise it fails after about 10 seconds.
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

  private fun pumpMessages() {
    val msg = WinUser.MSG()
    // 1 = PM_REMOVE
    while (User32.INSTANCE.PeekMessage(msg, null, 0, 0, 1)) {
      User32.INSTANCE.TranslateMessage(msg)
      User32.INSTANCE.DispatchMessage(msg)
    }
  }

  private fun invokeComMethod(interfacePtr: Pointer, vtableIndex: Int, vararg args: Any?): Int {
    val vtable = interfacePtr.getPointer(0)
    // Each vtable slot is one pointer wide. For example, index 6 on a 64-bit process is byte
    // offset 48.
    val methodPtr = vtable.getPointer(Native.POINTER_SIZE.toLong() * vtableIndex.toLong())
    val function = Function.getFunction(methodPtr, Function.ALT_CONVENTION)
    // The interface pointer is passed first as the COM "this" argument.
    return function.invokeInt(arrayOf<Any?>(interfacePtr, *args))
  }

  private fun queryInterface(interfacePtr: Pointer, interfaceId: ComGuid): Pointer? {
    // A GUID is 16 bytes.
    val iid = Memory(16).apply {
      write(0, interfaceId.bytes, 0, interfaceId.bytes.size)
    }
    val outRef = PointerByReference()
    // Slot 0 is IUnknown.QueryInterface. A missing interface yields null, and any other failure
    // throws.
    return when (val hr = invokeComMethod(interfacePtr, 0, iid, outRef)) {
      // E_NOINTERFACE
      -2147467262 -> null
      0 -> outRef.value
      else -> error("QueryInterface failed for IID ${formatGuid(interfaceId)} with HRESULT ${WebView2ControllerCreation.formatHResult(hr)}.")
    }
  }

  private fun checkHResult(methodName: String, hr: Int) {
    check(hr == 0) { "$methodName failed with HRESULT 0x${Integer.toHexString(hr)}." }
  }

  private fun <T> runOnStaAndWait(operationName: String, block: () -> T): T {
    awaitStaReady()
    val e = staFailure.get()
    if (e != null) {
      throw startupException("WebView2 STA thread is unavailable.", e)
    }
    // Runs inline when already on the STA thread; queueing the task and waiting for it there would
    // block forever.
    if (Thread.currentThread() === staThread) {
      return block()
    }
    val task = StaTask(block)
    staTasks.put(task)
    if (!task.completed.await(10, TimeUnit.SECONDS)) {
      // Only "show WebView2" gets 5 more seconds after the first 10, for 15 seconds in all. Every
      // other operation fails after 10.
      if (operationName == "show WebView2" && task.completed.count > 0L) {
        if (isBroPerfStatsEnabled()) {
          LOG.warn("show WebView2 exceeded the primary STA timeout; waiting one additional 5 seconds before failing.")
        }
        if (task.completed.await(5, TimeUnit.SECONDS)) {
          return task.finish()
        }
      }
      error("$operationName timed out waiting for the WebView2 STA thread.")
    }
    return task.finish()
  }

  private fun startupException(message: String, cause: Throwable?): ExternalWebViewStartupException {
    // An existing startup exception is passed through unchanged instead of being wrapped again.
    return if (cause is ExternalWebViewStartupException) cause else ExternalWebViewStartupException(
      reason = ExternalWebViewUnavailableReason.BACKEND_RUNTIME_UNAVAILABLE,
      message = message,
      cause = cause,
    )
  }

  private fun deleteRecursively(path: Path) {
    // A missing path is a no-op.
    if (!Files.exists(path)) return
    // Children are deleted before their parent directories.
    Files.walk(path).use { stream ->
      stream.sorted(Comparator.reverseOrder()).forEach { candidate -> Files.deleteIfExists(candidate) }
    }
  }

  private fun closeCreatedController(controller: Pointer) {
    runCatching {
      checkHResult("ICoreWebView2Controller.Close", invokeComMethod(controller, 24))
    }.onFailure {
      LOG.warn("ICoreWebView2Controller.Close failed during partial controller cleanup.", it)
    }
    releaseComPointer(controller)
  }

  private fun releaseComPointer(pointer: Pointer) {
    Unknown(pointer).Release()
  }

  private fun registerDiagnosticsHandlersOnSta(webView: Pointer) {
    // Unregistering first keeps repeated registration from adding duplicate handlers. Only
    // NavigationCompleted is registered when perf stats are off.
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

  private fun unregisterDiagnosticsHandlersOnSta() {
    unregisterDomContentLoadedOnSta()
    unregisterProcessFailedOnSta()
    unregisterNavigationCompletedOnSta()
    unregisterContentLoadingOnSta()
    unregisterNavigationStartingOnSta()
  }
}
