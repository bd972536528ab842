/*
 * Hosts a WKWebView inside the IDE's macOS windows by calling the Objective-C runtime through JNA,
 * and exposes it as an external web-view session. Construction runs on the main thread and builds
 * a hidden container NSView that holds a WKWebView, whose configuration carries document-start
 * user scripts; any failure releases what was created and surfaces as
 * ExternalWebViewStartupException. show and updateBounds resolve a parent window, attach the
 * container to its content view, convert placement bounds into a native frame and load any pending
 * URL. Navigation delegate callbacks advance navigationPhase, which drives contentReady,
 * isContentReady and whether the views are unhidden while desiredVisible is set.
 */
package com.intellij.bro.webview

import com.sun.jna.Pointer
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Instances come only from the companion's create(); the constructor finishes native setup before
 * returning or throws, so a constructed session always has its web view inside the container.
 */
internal class MacOSExternalWebViewSession private constructor() :
  ExternalWebViewSession,
  ExternalWebViewReadinessProbe,
  ExternalWebViewCurrentUrlProvider {
  /**
   * Flipped once by dispose through getAndSet, so native release runs a single time; public
   * methods consult it before touching native pointers.
   */
  private val disposed = AtomicBoolean(false)
  /**
   * Read through a getter, so each use fetches the JNA singleton rather than caching it in the
   * instance.
   */
  private val rt: ObjCRuntime get() = ObjCRuntime.INSTANCE
  /**
   * Window handle that the container is currently attached to; null means detached, which makes
   * the next updateBoundsOnMainThread reattach. hide, dispose and failed-initialization cleanup
   * reset it.
   */
  @Volatile
  private var attachedParentWindowHandle: Long? = null
  /**
   * URL waiting to be loaded once a valid frame exists; updateBoundsOnMainThread clears it before
   * loading, so it runs once.
   */
  @Volatile
  private var pendingUrl: String? = null
  /**
   * Visibility last requested through show or hide. The commit and finish callbacks unhide the
   * views only while it is true, so a page that commits after hide stays hidden.
   */
  @Volatile
  private var desiredVisible: Boolean = false
  /**
   * Cached readiness, true only in the COMMITTED or FINISHED phases; show unhides the native views
   * only when it is true.
   */
  @Volatile
  private var contentReady: Boolean = false
  /**
   * Moves to STARTED on a load or didStart, then to COMMITTED, FINISHED or FAILED from delegate
   * callbacks; loadUrl and dispose put it back to IDLE. FAILED makes isContentReady throw.
   */
  @Volatile
  private var navigationPhase: NavigationPhase = NavigationPhase.IDLE
  @Volatile
  private var lastNavigationError: String? = null
  /**
   * Written from outside this class; when non-null, releaseNativeObjectsOnMainThread detaches it
   * from the web view and releases it.
   */
  @Volatile
  internal var navigationDelegatePtr: Pointer? = null

  /**
   * Native objects that this session holds one alloc/init reference to;
   * releaseNativeObjectsOnMainThread releases each one and sets it to null.
   */
  private var containerViewPtr: Pointer? = null
  private var webViewPtr: Pointer? = null
  private var configPtr: Pointer? = null

  /**
   * All native setup runs synchronously on the main thread. A startup exception is rethrown
   * unchanged so that its reason is kept; any other throwable is wrapped with
   * BACKEND_RUNTIME_UNAVAILABLE.
   */
  init {
    LOG.info("Initializing in-process JNA WKWebView for macOS.")
    try {
      dispatchOnMainThreadSync {
        initializeWebView()
      }
    } catch (exception: ExternalWebViewStartupException) {
      // Cleanup must happen here, because a constructor that throws leaves no reference on which
      // dispose could be called.
      cleanupAfterFailedInitialization()
      throw exception
    } catch (throwable: Throwable) {
      cleanupAfterFailedInitialization()
      throw ExternalWebViewStartupException(
        reason = ExternalWebViewUnavailableReason.BACKEND_RUNTIME_UNAVAILABLE,
        message = "Failed to initialize the in-process macOS embedded-browser backend.",
        cause = throwable,
      )
    }
  }

  /**
   * Builds the objects in dependency order: container, then configuration with user scripts, then
   * the web view created from that configuration. The scripts go in first because WebKit reads the
   * configuration when the web view is initialized. Every failure inside is an
   * IllegalStateException, which the catch below turns into a startup exception.
   */
  private fun initializeWebView() {
    LOG.info("initializeWebView: step 0 — checking ObjC classes")
    // Verify classes exist
    val nsViewClass = Cls.NSView
    val configClass = Cls.WKWebViewConfiguration
    val webViewClass = Cls.WKWebView
    // A null class means the runtime has no such class registered, for example when WebKit is not
    // loaded; nothing has been allocated yet, so no release is needed.
    if (nsViewClass == null || configClass == null || webViewClass == null) {
      throw IllegalStateException("Required ObjC classes are unavailable. WebKit may not be loaded.")
    }
    LOG.info("initializeWebView: ObjC classes resolved — NSView=$nsViewClass, WKWebViewConfiguration=$configClass, WKWebView=$webViewClass")

    // The raw alloc results are tracked apart from the init results, so the catch block can
    // release an object whose init failed.
    var containerAlloc: Pointer? = null
    var configAlloc: Pointer? = null
    var wkAlloc: Pointer? = null

    try {
      LOG.info("initializeWebView: step 1 — allocating container NSView")
      containerAlloc = requirePointer(
        rt.objc_msgSend(nsViewClass, Sel.alloc),
        "Failed to allocate container NSView.",
      )
      // Starts with a zero frame; updateBoundsOnMainThread sets and checks the real size before
      // anything is shown.
      containerViewPtr = requirePointer(
        ObjCRuntimeRect.INSTANCE.objc_msgSend(containerAlloc, Sel.initWithFrame, CGRect.ByValue(0.0, 0.0, 0.0, 0.0)),
        "Failed to initialize container NSView.",
      )
      // Width- and height-sizable autoresizing mask
      ObjCRuntimeUInt.INSTANCE.objc_msgSend(containerViewPtr, Sel.setAutoresizingMask, 18L)
      // The container stays hidden until show is called and navigation has committed.
      ObjCRuntimeBool.INSTANCE.objc_msgSend(containerViewPtr, Sel.setHidden, 1)
      LOG.info("initializeWebView: container NSView created: $containerViewPtr")

      LOG.info("initializeWebView: step 2 — allocating WKWebViewConfiguration")
      configAlloc = requirePointer(
        rt.objc_msgSend(configClass, Sel.alloc),
        "Failed to allocate WKWebViewConfiguration.",
      )

      LOG.info("initializeWebView: step 2 — initializing WKWebViewConfiguration (alloc=$configAlloc)")
      configPtr = requirePointer(
        rt.objc_msgSend(configAlloc, Sel.init),
        "Failed to initialize WKWebViewConfiguration.",
      )
      LOG.info("initializeWebView: WKWebViewConfiguration created: $configPtr")
      // Runs before the web view is created; a failure inside it throws an IllegalStateException
      // that the catch below handles.
      installDocumentStartUserScripts(configPtr)

      LOG.info("initializeWebView: step 3 — allocating WKWebView")
      wkAlloc = requirePointer(
        rt.objc_msgSend(webViewClass, Sel.alloc),
        "Failed to allocate WKWebView.",
      )

      LOG.info("initializeWebView: step 3 — calling initWithFrame:configuration: (alloc=$wkAlloc, config=$configPtr)")
      val zeroRect = CGRect.ByValue(0.0, 0.0, 0.0, 0.0)
      webViewPtr = requirePointer(
        ObjCRuntimeRect.INSTANCE.objc_msgSend(
          wkAlloc,
          Sel.initWithFrameConfiguration,
          zeroRect,
          configPtr,
        ),
        "Failed to initialize WKWebView.",
      )
      LOG.info("initializeWebView: WKWebView allocated: $webViewPtr")

      // Attach a navigation delegate for lifecycle callbacks
      val delegate = NavigationDelegateBridge.createDelegateInstance(this)
      // The bridge's delegate instance becomes the navigation delegate. register receives the
      // web-view pointer together with this session, and releaseNativeObjectsOnMainThread later
      // passes the same pointer to unregister.
      ObjCRuntimePtr.INSTANCE.objc_msgSend(webViewPtr, Sel.setNavigationDelegate, delegate)
      NavigationDelegateBridge.register(requirePointer(webViewPtr, "Missing webViewPtr after init."), this)
      LOG.info("initializeWebView: navigation delegate attached: $delegate")

      // Configure WKWebView settings via its public properties
      ObjCRuntimeBool.INSTANCE.objc_msgSend(webViewPtr, Sel.setAllowsBackForwardNavigationGestures, 1)

      // Set a reasonable user-agent
      val uaString = createNSString("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.0 Safari/605.1.15")
      // A missing user-agent string is not fatal; the web view keeps its default user agent.
      if (uaString != null) {
        ObjCRuntimePtr.INSTANCE.objc_msgSend(webViewPtr, Sel.setCustomUserAgent, uaString)
      } else {
        LOG.warn("initializeWebView: createNSString for user-agent returned null")
      }
      // Given the same mask as the container, so the web view resizes with it; it also starts
      // hidden, matching the container.
      ObjCRuntimeUInt.INSTANCE.objc_msgSend(webViewPtr, Sel.setAutoresizingMask, 18L)
      ObjCRuntimeBool.INSTANCE.objc_msgSend(webViewPtr, Sel.setHidden, 1)
      // A superview mismatch inside this call throws IllegalStateException, which is caught below
      // like any other setup failure.
      attachWebViewToContainer()
      LOG.info("WKWebView instance created and configured successfully.")
    } catch (exception: IllegalStateException) {
      // releaseIfOwned skips any object whose init returned the allocated pointer; those objects
      // stay in their fields and are released by cleanupAfterFailedInitialization in the
      // constructor, so nothing is released twice.
      releaseIfOwned(wkAlloc, webViewPtr)
      releaseIfOwned(configAlloc, configPtr)
      releaseIfOwned(containerAlloc, containerViewPtr)
      throw ExternalWebViewStartupException(
        reason = ExternalWebViewUnavailableReason.BACKEND_RUNTIME_UNAVAILABLE,
        message = exception.message ?: "Failed to initialize WKWebView.",
        cause = exception,
      )
    }

  }

  /**
   * Records the wish to be visible, then attaches and sizes the container through
   * updateBoundsOnMainThread. An exception there skips the unhide steps. If content is not ready
   * yet, the views stay hidden and onNavigationCommitted or onNavigationFinished unhides them
   * later, because desiredVisible is already true.
   */
  override fun show(placement: ExternalWebViewPlacement) {
    if (disposed.get()) return
    LOG.info(
      "show(): begin, parentHandle=${placement.parentWindowHandle?.let { "0x${it.toString(16)}" } ?: "<active-app-window>"}, " +
        "bounds=${placement.bounds}, screenBounds=${placement.screenBounds}",
    )
    dispatchOnMainThreadSync {
      desiredVisible = true
      updateBoundsOnMainThread(
        stage = "show",
        placement = placement,
      )
      // Passing contentReady here also hides the views again when a new navigation has not yet
      // committed.
      setNativeVisibilityOnMainThread(visible = contentReady)
      if (contentReady) {
        requestVisibleNativeLayoutForCurrentAttachment()
      }
      logNativeSnapshot(stage = "show:after-unhide")
      LOG.info("show(): webview is now visible")
    }
  }

  /**
   * desiredVisible is cleared first, so a commit callback that arrives later does not show the
   * view again. Detaching resets attachedParentWindowHandle, so the next show or updateBounds
   * attaches again.
   */
  override fun hide() {
    if (disposed.get() || webViewPtr == null) return
    LOG.info("hide(): hiding webview")
    dispatchOnMainThreadSync {
      desiredVisible = false
      setNativeVisibilityOnMainThread(visible = false)
      detachContainerFromWindow()
    }
  }

  override fun loadUrl(url: String, forceReload: Boolean) {
    LOG.info("loadUrl() called with: $url")
    pendingUrl = url
    contentReady = false
    navigationPhase = NavigationPhase.IDLE
    lastNavigationError = null
    if (!disposed.get() && webViewPtr != null) {
      dispatchOnMainThreadSync {
        // Loaded here, so a later show or bounds update does not load it again.
        pendingUrl = null
        prepareForForceReloadOnMainThread(forceReload)
        if (forceReload && webViewPtr?.let(::currentUrlString) == url) {
          reloadOnMainThread()
        } else {
          loadUrlOnMainThread(url)
        }
      }
    } else {
      LOG.warn("loadUrl() called but session is disposed=${disposed.get()}, webViewPtr=$webViewPtr")
    }
  }

  private fun prepareForForceReloadOnMainThread(forceReload: Boolean) {
    if (!forceReload) {
      return
    }
  }

  /**
   * Sends reload to the current web view; navigationPhase stays IDLE, as set by loadUrl, until the
   * didStart callback sets STARTED.
   */
  private fun reloadOnMainThread() {
    val wv = webViewPtr ?: return
    rt.objc_msgSend(wv, Sel.reload)
  }

  /**
   * A second call returns at once because getAndSet sees true. Native objects are released on the
   * main thread, and the Kotlin-side state is then reset on the calling thread; containerViewPtr
   * is cleared inside the release step.
   */
  override fun dispose() {
    if (disposed.getAndSet(true)) return
    LOG.info("Disposing WKWebView session.")
    dispatchOnMainThreadSync {
      releaseNativeObjectsOnMainThread()
    }
    webViewPtr = null
    configPtr = null
    attachedParentWindowHandle = null
    desiredVisible = false
    contentReady = false
    navigationPhase = NavigationPhase.IDLE
    lastNavigationError = null
    pendingUrl = null
  }

  /**
   * Repositions the view and may reattach it to another window; it also loads a pending URL once
   * the frame is valid.
   */
  override fun updateBounds(placement: ExternalWebViewPlacement) {
    if (disposed.get()) return
    dispatchOnMainThreadSync {
      updateBoundsOnMainThread(
        stage = "updateBounds",
        placement = placement,
      )
    }
  }

  /**
   * A failed navigation is reported by throwing, with the delegate's error text, rather than by
   * returning false. Otherwise the phase is read on the main thread and cached; for example, after
   * didCommit this returns true, and right after loadUrl it returns false.
   */
  override fun isContentReady(): Boolean {
    if (disposed.get() || webViewPtr == null) return false
    if (navigationPhase == NavigationPhase.FAILED) {
      val errorSuffix = lastNavigationError?.let { ": $it" } ?: "."
      throw IllegalStateException("WKNavigation failed$errorSuffix")
    }

    var ready = false
    dispatchOnMainThreadSync {
      ready = snapshotContentReadyOnMainThread()
    }
    contentReady = ready
    return ready
  }

  /**
   * The result is written into a local variable because the lambda runs synchronously on the main
   * thread and cannot return a value directly.
   */
  override fun currentUrl(): String? {
    if (disposed.get()) return null
    var url: String? = null
    dispatchOnMainThreadSync {
      url = webViewPtr?.let(::currentUrlString)
    }
    return url
  }

  // ── Private helpers ─────────────────────────────────────────────────

  private fun updateBoundsOnMainThread(stage: String, placement: ExternalWebViewPlacement) {
    // Steps run in this order: resolve the parent, reattach if the window changed, compute and
    // check the frame, set the container frame in content-view coordinates and the web-view frame
    // at the container's origin, force layout, refresh contentReady, then load any pending URL.
    // Any failing step throws IllegalStateException.
    val wv = requirePointer(webViewPtr, "$stage: webViewPtr is unavailable.")
    val container = requirePointer(containerViewPtr, "$stage: containerViewPtr is unavailable.")

    val parentContext = resolveParentContext(placement.parentWindowHandle)
      ?: throw IllegalStateException(
        "$stage: could not resolve native parent window/context for parentWindowHandle=${
          placement.parentWindowHandle?.let { "0x${it.toString(16)}" } ?: "<active-app-window>"
        }.",
      )
    // Reattaches only when the session was never attached or the window changed; for example,
    // handle 0x10 followed by 0x20 reattaches, while 0x10 twice only updates the frame.
    if (attachedParentWindowHandle == null || parentContext.windowHandle != attachedParentWindowHandle) {
      attachContainerToWindow(parentContext)
      attachedParentWindowHandle = parentContext.windowHandle
    }

    val frameInContentView = computeFrameInContentView(placement, parentContext)
    if (frameInContentView.width <= 0.0 || frameInContentView.height <= 0.0) {
      throw IllegalStateException(
        "$stage: refusing to apply non-positive macOS frame ${frameInContentView.width}x${frameInContentView.height}.",
      )
    }

    LOG.info(
      "$stage: applying frame x=${frameInContentView.x} y=${frameInContentView.y} " +
        "width=${frameInContentView.width} height=${frameInContentView.height} " +
        "(screenBounds=${placement.screenBounds}, parentHandle=0x${
          parentContext.windowHandle.toString(16)
        })",
    )
    // The container takes the computed rectangle in content-view coordinates, and the web view is
    // placed at (0,0) with the same size, so it fills the container.
    ObjCRuntimeRect.INSTANCE.objc_msgSend(container, Sel.setFrame, frameInContentView)
    ObjCRuntimeRect.INSTANCE.objc_msgSend(
      wv,
      Sel.setFrame,
      CGRect.ByValue(0.0, 0.0, frameInContentView.width, frameInContentView.height),
    )
    requestNativeLayout(parentContext.contentView, container)
    requestNativeLayout(container, wv)
    // Reads the frame back from the web view, so that a setFrame that had no effect surfaces as an
    // error.
    validateAppliedFrame(wv, stage)
    contentReady = snapshotContentReadyOnMainThread()
    logNativeSnapshot(stage = "$stage:container-view")
    // Pending loads run only after a valid frame is applied, so a pending URL loads at a non-zero
    // size. It is cleared before loading so it runs once.
    pendingUrl?.let { url ->
      LOG.info("$stage: flushing pending URL after frame apply: $url")
      pendingUrl = null
      loadUrlOnMainThread(url)
    }
  }

  /**
   * Sets STARTED before sending the request, so the contentReady snapshot below is normally false.
   * NSURL's urlWithString returns nil for a string it cannot parse, and that becomes an
   * IllegalStateException here.
   */
  private fun loadUrlOnMainThread(url: String) {
    navigationPhase = NavigationPhase.STARTED
    val nsUrl = requirePointer(createNSURL(url), "Failed to create NSURL from: $url")
    val nsRequest = requirePointer(
      ObjCRuntimePtr.INSTANCE.objc_msgSend(Cls.NSURLRequest, Sel.requestWithURL, nsUrl),
      "Failed to create NSURLRequest for: $url",
    )
    ObjCRuntimePtr.INSTANCE.objc_msgSend(webViewPtr, Sel.loadRequest, nsRequest)
    contentReady = snapshotContentReadyOnMainThread()
    logNativeSnapshot(stage = "loadUrl:$url")
    LOG.info("WKWebView loading URL: $url")
  }

  /**
   * Adds the WKWebView as a subview of our owned container NSView.
   */
  private fun attachWebViewToContainer() {
    // Called only at the end of initializeWebView, so a missing pointer or a wrong superview here
    // ends up as a startup exception.
    val container = containerViewPtr
      ?: throw IllegalStateException("attachWebViewToContainer() called with null containerViewPtr.")
    val wv = webViewPtr
      ?: throw IllegalStateException("attachWebViewToContainer() called with null webViewPtr.")

    // If the web view somehow already has a superview, detach first
    rt.objc_msgSend(wv, Sel.removeFromSuperview)

    // Add the web view to the container, ordered above its siblings
    val orderedAdded = runCatching {
      ObjCRuntimeSubviewOrder.INSTANCE.objc_msgSend(container, Sel.addSubviewPositionedRelativeTo, wv, 1L, null)
    }.isSuccess
    // runCatching only catches JVM-side failures of the ordered call, such as a JNA error; in that
    // case the plain addSubview: call is used.
    if (!orderedAdded) {
      // Fallback: plain addSubview
      ObjCRuntimePtr.INSTANCE.objc_msgSend(container, Sel.addSubview, wv)
    }

    // Objects are compared by native address because two JNA Pointer instances can refer to the
    // same object.
    val currentSuperview = rt.objc_msgSend(wv, Sel.superview)
    if (currentSuperview == null || Pointer.nativeValue(currentSuperview) != Pointer.nativeValue(container)) {
      throw IllegalStateException("attachWebViewToContainer: superview mismatch after attach. expected=$container actual=$currentSuperview")
    }

    requestNativeLayout(container, wv)

    LOG.info("WKWebView attached to owned container view $container")
  }

  /**
   * Attaches the container view to an application-owned parent window.
   * Uses addSubview to ensure the web view renders within the IDE's window.
   */
  private fun attachContainerToWindow(parentContext: NativeParentContext) {
    // Moves the container between windows: it is first removed from any old superview, then added
    // to the new content view, and the result is checked.
    val container = containerViewPtr
      ?: throw IllegalStateException("attachContainerToWindow() called with null containerViewPtr.")
    val contentViewPtr = parentContext.contentView

    LOG.info("attachContainerToWindow: removing container from previous superview")
    // Remove from any previous superview first
    rt.objc_msgSend(container, Sel.removeFromSuperview)

    LOG.info("attachContainerToWindow: adding container as subview of contentView=$contentViewPtr")
    // Add as subview of the application-owned contentView (NOT contentView.superview)
    val orderedAdded = runCatching {
      ObjCRuntimeSubviewOrder.INSTANCE.objc_msgSend(contentViewPtr, Sel.addSubviewPositionedRelativeTo, container, 1L, null)
    }.isSuccess
    if (!orderedAdded) {
      LOG.info("attachContainerToWindow: ordered addSubview failed, falling back to addSubview:")
      ObjCRuntimePtr.INSTANCE.objc_msgSend(contentViewPtr, Sel.addSubview, container)
    }

    // The two checks separate "not attached at all" from "attached to a different view".
    val currentSuperview = rt.objc_msgSend(container, Sel.superview)
    if (currentSuperview == null || Pointer.nativeValue(currentSuperview) == 0L) {
      throw IllegalStateException("attachContainerToWindow: container has no superview after addSubview.")
    }
    if (Pointer.nativeValue(currentSuperview) != Pointer.nativeValue(contentViewPtr)) {
      throw IllegalStateException("attachContainerToWindow: superview mismatch after attach. expected=$contentViewPtr actual=$currentSuperview")
    }

    requestNativeLayout(contentViewPtr, container)
    LOG.info(
      "Native container attached to parent handle 0x${parentContext.windowHandle.toString(16)} contentView=$contentViewPtr superview=$currentSuperview",
    )
  }

  /**
   * attachedParentWindowHandle is cleared on both paths, so the next updateBounds attaches again.
   * The container itself stays alive because this session still holds its own reference after
   * removeFromSuperview.
   */
  private fun detachContainerFromWindow() {
    val container = containerViewPtr ?: return
    val currentSuperview = rt.objc_msgSend(container, Sel.superview)
    if (currentSuperview == null || Pointer.nativeValue(currentSuperview) == 0L) {
      attachedParentWindowHandle = null
      return
    }

    LOG.info("detachContainerFromWindow: removing retained container from current superview")
    rt.objc_msgSend(container, Sel.removeFromSuperview)
    attachedParentWindowHandle = null
  }

  /**
   * A null or zero handle falls back to the application's key or main window. Otherwise the handle
   * is first tried as a window, through contentView; if that yields nothing, it is treated as a
   * view, whose window is looked up. The returned windowHandle is always the handle passed in, and
   * that value is what updateBoundsOnMainThread compares.
   */
  private fun resolveParentContext(nativeHandle: Long?): NativeParentContext? {
    if (nativeHandle == null || nativeHandle == 0L) {
      return resolveActiveApplicationWindowContext()
    }

    val nativePtr = Pointer(nativeHandle)
    val contentView = rt.objc_msgSend(nativePtr, Sel.contentView)
    val resolvedContentView: Pointer
    val resolvedWindow: Pointer

    if (contentView != null && Pointer.nativeValue(contentView) != 0L) {
      resolvedContentView = contentView
      resolvedWindow = nativePtr
    } else {
      // The handle may point to a view instead of a window
      val candidateContentView = nativePtr.takeIf { Pointer.nativeValue(it) != 0L } ?: return null
      resolvedContentView = candidateContentView
      resolvedWindow = rt.objc_msgSend(candidateContentView, Sel.window)
        ?.takeIf { Pointer.nativeValue(it) != 0L }
        ?: return null
    }

    return NativeParentContext(
      windowHandle = nativeHandle,
      window = resolvedWindow,
      contentView = resolvedContentView,
      contentRectOnScreen = computeContentRectOnScreen(resolvedWindow, resolvedContentView),
    )
  }

  /**
   * Prefers keyWindow and falls back to mainWindow. The window's own address becomes windowHandle,
   * so a later call with that handle resolves it as a window.
   */
  private fun resolveActiveApplicationWindowContext(): NativeParentContext? {
    val nsApplication = Cls.NSApplication ?: run {
      LOG.warn("resolveActiveApplicationWindowContext: NSApplication class is unavailable")
      return null
    }
    val application = rt.objc_msgSend(nsApplication, Sel.sharedApplication)
      ?.takeIf { Pointer.nativeValue(it) != 0L }
      ?: run {
        LOG.warn("resolveActiveApplicationWindowContext: sharedApplication returned null")
        return null
      }

    val resolvedWindow =
      rt.objc_msgSend(application, Sel.keyWindow)
        ?.takeIf { Pointer.nativeValue(it) != 0L }
        ?: rt.objc_msgSend(application, Sel.mainWindow)
          ?.takeIf { Pointer.nativeValue(it) != 0L }
        ?: run {
          LOG.warn("resolveActiveApplicationWindowContext: neither keyWindow nor mainWindow is available")
          return null
        }

    val contentView = rt.objc_msgSend(resolvedWindow, Sel.contentView)
      ?.takeIf { Pointer.nativeValue(it) != 0L }
      ?: run {
        LOG.warn("resolveActiveApplicationWindowContext: contentView is unavailable for active window")
        return null
      }

    val windowHandle = Pointer.nativeValue(resolvedWindow)
    LOG.info(
      "resolveActiveApplicationWindowContext: using active NSApplication window 0x${
        windowHandle.toString(16)
      }",
    )
    return NativeParentContext(
      windowHandle = windowHandle,
      window = resolvedWindow,
      contentView = contentView,
      contentRectOnScreen = computeContentRectOnScreen(resolvedWindow, contentView),
    )
  }

  /**
   * Only width and height are divided by contentScale, while x and the top offset are used as
   * given; a scale of zero or less counts as 1. Example: bounds 0,50 800x600 at scale 2 give a
   * size of 400x300; in a non-flipped content view 900 points tall, y = 900 - 50 - 300 = 550.
   */
  private fun computeFrameInContentView(
    placement: ExternalWebViewPlacement,
    parentContext: NativeParentContext,
  ): CGRect.ByValue {
    val contentScale = placement.contentScale
      .takeIf { it > 0.0 }
      ?: 1.0
    val width = placement.bounds.width / contentScale
    val height = placement.bounds.height / contentScale
    if (width <= 0.0 || height <= 0.0) {
      throw IllegalStateException(
        "computeFrameInContentView: bounds are non-positive after applying contentScale=$contentScale: ${placement.bounds}",
      )
    }

    val x = placement.bounds.x.toDouble()
    val topOffset = placement.bounds.y.toDouble()
    // The BOOL result comes back through the pointer-returning binding, so any non-zero value
    // means the content view is flipped.
    val isFlipped = Pointer.nativeValue(rt.objc_msgSend(parentContext.contentView, Sel.isFlipped)) != 0L
    // Non-flipped views use bottom-left origin
    val y = if (isFlipped) topOffset else parentContext.contentRectOnScreen.height - topOffset - height
    LOG.info(
      "computeFrameInContentView: bounds=${placement.bounds} contentScale=$contentScale -> " +
        "frameInPoints=($x,$y ${width}x$height), flipped=$isFlipped",
    )
    return CGRect.ByValue(x, y, width, height)
  }

  /**
   * Converts the content view's bounds to window coordinates (a nil target view means the window)
   * and then to screen coordinates; computeFrameInContentView uses only the height.
   */
  private fun computeContentRectOnScreen(window: Pointer, contentView: Pointer): CGRect.ByValue {
    val localBounds = rectFor(contentView, Sel.bounds)
    val rectInWindow = ObjCRuntimeRectViewReturn.INSTANCE.objc_msgSend(
      contentView,
      Sel.convertRectToView,
      localBounds,
      null,
    )
    return ObjCRuntimeRectReturn.INSTANCE.objc_msgSend(window, Sel.convertRectToScreen, rectInWindow)
  }

  private fun validateAppliedFrame(webView: Pointer, stage: String) {
    val appliedFrame = rectFor(webView, Sel.frame)
    val width = appliedFrame.width
    val height = appliedFrame.height
    if (width <= 0.0 || height <= 0.0) {
      throw IllegalStateException(
        "$stage: applied frame is still non-positive after setFrame (${width}x$height).",
      )
    }
  }

  /**
   * Marks both views as needing display and layout, then forces both at once instead of waiting
   * for the next run-loop pass; the child view is handled before its parent at each step.
   */
  private fun requestNativeLayout(parentView: Pointer, webView: Pointer) {
    ObjCRuntimeBool.INSTANCE.objc_msgSend(webView, Sel.setNeedsDisplay, 1)
    ObjCRuntimeBool.INSTANCE.objc_msgSend(parentView, Sel.setNeedsDisplay, 1)
    ObjCRuntimeBool.INSTANCE.objc_msgSend(webView, Sel.setNeedsLayout, 1)
    ObjCRuntimeBool.INSTANCE.objc_msgSend(parentView, Sel.setNeedsLayout, 1)
    rt.objc_msgSend(webView, Sel.displayIfNeeded)
    rt.objc_msgSend(parentView, Sel.displayIfNeeded)
    rt.objc_msgSend(webView, Sel.layoutSubtreeIfNeeded)
    rt.objc_msgSend(parentView, Sel.layoutSubtreeIfNeeded)
  }

  /**
   * Does nothing unless both views exist and the container is attached; the parent context is
   * resolved again from the stored handle.
   */
  private fun requestVisibleNativeLayoutForCurrentAttachment() {
    val wv = webViewPtr ?: return
    val container = containerViewPtr ?: return
    val attachedHandle = attachedParentWindowHandle ?: return
    resolveParentContext(attachedHandle)?.also { parentContext ->
      requestNativeLayout(parentContext.contentView, container)
      requestNativeLayout(container, wv)
    }
  }

  private fun setNativeVisibilityOnMainThread(visible: Boolean) {
    containerViewPtr?.let { container ->
      ObjCRuntimeBool.INSTANCE.objc_msgSend(container, Sel.setHidden, if (visible) 0 else 1)
    }
    webViewPtr?.let { wv ->
      ObjCRuntimeBool.INSTANCE.objc_msgSend(wv, Sel.setHidden, if (visible) 0 else 1)
    }
  }

  /**
   * Frame reads and the progress read are wrapped in runCatching, so a failed native read only
   * produces "unknown" in the log instead of aborting the caller. isLoading and isHidden are BOOL
   * values read through the pointer-returning binding.
   */
  private fun logNativeSnapshot(stage: String) {
    val wv = webViewPtr ?: return
    val container = containerViewPtr
    val frameDescription = runCatching { getFrameString(wv) }.getOrDefault("unknown")
    val containerFrameDescription = container?.let {
      runCatching { getFrameString(it) }.getOrDefault("unknown")
    } ?: "<null>"
    val currentUrl = currentUrlString(wv) ?: "<null>"
    val currentTitle = currentTitleString(wv) ?: "<null>"
    val estimatedProgress = runCatching {
      ObjCRuntimeFP.INSTANCE.objc_msgSend(wv, Sel.estimatedProgress)
    }.getOrDefault(0.0)
    val loading = rt.objc_msgSend(wv, Sel.isLoading)?.let { Pointer.nativeValue(it) != 0L } == true
    val hidden = rt.objc_msgSend(wv, Sel.isHidden)?.let { Pointer.nativeValue(it) != 0L } == true
    val superview = rt.objc_msgSend(wv, Sel.superview)
    val superviewDescription = superview?.let { Pointer.nativeValue(it).toString(16) } ?: "null"
    LOG.info(
      "native snapshot [$stage]: phase=$navigationPhase ready=$contentReady hidden=$hidden loading=$loading " +
        "progress=$estimatedProgress frame=$frameDescription containerFrame=$containerFrameDescription superview=0x$superviewDescription " +
        "url=$currentUrl title=$currentTitle lastError=${lastNavigationError ?: "<none>"}",
    )
  }

  private fun getFrameString(view: Pointer): String {
    val rect = rectFor(view, Sel.frame)
    return "${rect.x},${rect.y} ${rect.width}x${rect.height}"
  }

  /**
   * Returns null for a null or zero pointer, and also when reading the C string throws.
   */
  private fun cString(objectPtr: Pointer?): String? {
    if (objectPtr == null || Pointer.nativeValue(objectPtr) == 0L) return null
    return runCatching { objectPtr.getString(0) }.getOrNull()
  }

  /**
   * Uses absoluteString and falls back to description; a null at any step returns null, which
   * loadUrl treats as a different URL.
   */
  private fun currentUrlString(webView: Pointer): String? {
    val currentUrl = rt.objc_msgSend(webView, Sel.URL) ?: return null
    if (Pointer.nativeValue(currentUrl) == 0L) return null
    val urlStringObject = rt.objc_msgSend(currentUrl, Sel.absoluteString)
      ?: rt.objc_msgSend(currentUrl, Sel.description)
      ?: return null
    return cString(rt.objc_msgSend(urlStringObject, Sel.UTF8String))
  }

  private fun currentTitleString(webView: Pointer): String? {
    val title = rt.objc_msgSend(webView, Sel.title) ?: return null
    if (Pointer.nativeValue(title) == 0L) return null
    return cString(rt.objc_msgSend(title, Sel.UTF8String))
  }

  /**
   * Missing script classes only skip the scripts and do not fail startup. A failure after
   * allocation throws IllegalStateException into initializeWebView; in that case the finally block
   * releases the controller only if init did not return the allocated pointer.
   */
  private fun installDocumentStartUserScripts(configuration: Pointer?) {
    val config = configuration ?: return
    if (Cls.WKUserScript == null || Cls.WKUserContentController == null) {
      LOG.warn("Document-start user scripts skipped because WKUserScript classes are unavailable.")
      return
    }

    var controllerAlloc: Pointer? = null
    var controllerPtr: Pointer? = null
    try {
      controllerAlloc = requirePointer(
        rt.objc_msgSend(Cls.WKUserContentController, Sel.alloc),
        "Failed to allocate WKUserContentController.",
      )
      controllerPtr = requirePointer(
        rt.objc_msgSend(controllerAlloc, Sel.init),
        "Failed to initialize WKUserContentController.",
      )

      addDocumentStartUserScript(
        controllerPtr = controllerPtr,
        source = EmbeddedWebContentScripts.buildTikTokWindowMetricsShimScript(),
        label = "TikTok metrics shim",
      )
      addDocumentStartUserScript(
        controllerPtr = controllerPtr,
        source = EmbeddedWebContentScripts.buildCookieConsentDismissScript(),
        label = "cookie-consent dismiss",
      )

      ObjCRuntimePtr.INSTANCE.objc_msgSend(config, Sel.setUserContentController, controllerPtr)
      // The configuration retains the controller, so this session's reference from init is released.
      rt.objc_msgSend(controllerPtr, Sel.release)
      LOG.info("Installed document-start user scripts into WKWebViewConfiguration.")
    } finally {
      releaseIfOwned(controllerAlloc, controllerPtr)
    }
  }

  /**
   * The NSString from stringWithUTF8String is not released here because this code did not alloc
   * it. Each failure throws IllegalStateException, through error() or requirePointer, which aborts
   * installing the scripts.
   */
  private fun addDocumentStartUserScript(
    controllerPtr: Pointer?,
    source: String,
    label: String,
  ) {
    var userScriptAlloc: Pointer? = null
    var userScriptPtr: Pointer? = null
    try {
      val nsSource = createNSString(source)
        ?: error("Failed to create NSString for $label document-start script.")
      userScriptAlloc = requirePointer(
        rt.objc_msgSend(Cls.WKUserScript, Sel.alloc),
        "Failed to allocate WKUserScript for $label.",
      )
      // Inject at document start, main frame only
      userScriptPtr = requirePointer(
        ObjCRuntimePtrUIntBool.INSTANCE.objc_msgSend(
          userScriptAlloc,
          Sel.initWithSourceInjectionTimeForMainFrameOnly,
          nsSource,
          0L,
          1,
        ),
        "Failed to initialize WKUserScript for $label.",
      )
      ObjCRuntimePtr.INSTANCE.objc_msgSend(controllerPtr, Sel.addUserScript, userScriptPtr)
      // The controller retains the script, so this session's reference from init is released.
      rt.objc_msgSend(userScriptPtr, Sel.release)
    } finally {
      releaseIfOwned(userScriptAlloc, userScriptPtr)
    }
  }

  /**
   * COMMITTED already counts as ready, so the views can be unhidden before the page has finished
   * loading.
   */
  private fun snapshotContentReadyOnMainThread(): Boolean {
    return navigationPhase == NavigationPhase.COMMITTED || navigationPhase == NavigationPhase.FINISHED
  }

  private fun rectFor(view: Pointer, selector: Pointer?): CGRect.ByValue {
    return ObjCRuntimeRectNoArgReturn.INSTANCE.objc_msgSend(view, selector)
  }

  /**
   * Called for the didStartProvisionalNavigation event named in the log. Clearing
   * lastNavigationError and leaving FAILED means a new navigation after a failure stops
   * isContentReady from throwing.
   */
  internal fun onNavigationStarted(webView: Pointer) {
    navigationPhase = NavigationPhase.STARTED
    lastNavigationError = null
    contentReady = false
    LOG.info("WKNavigation delegate: didStartProvisionalNavigation for webView=0x${Pointer.nativeValue(webView).toString(16)}")
    dispatchOnMainThreadSync {
      logNativeSnapshot(stage = "delegate:didStart")
    }
  }

  /**
   * The commit makes the content ready; the views are unhidden only if show was requested and hide
   * has not been called since.
   */
  internal fun onNavigationCommitted(webView: Pointer) {
    navigationPhase = NavigationPhase.COMMITTED
    contentReady = true
    LOG.info("WKNavigation delegate: didCommitNavigation for webView=0x${Pointer.nativeValue(webView).toString(16)}")
    dispatchOnMainThreadSync {
      if (desiredVisible) {
        setNativeVisibilityOnMainThread(visible = true)
        requestVisibleNativeLayoutForCurrentAttachment()
      }
      logNativeSnapshot(stage = "delegate:didCommit")
    }
  }

  internal fun onNavigationFinished(webView: Pointer) {
    navigationPhase = NavigationPhase.FINISHED
    contentReady = true
    LOG.info("WKNavigation delegate: didFinishNavigation for webView=0x${Pointer.nativeValue(webView).toString(16)}")
    dispatchOnMainThreadSync {
      if (desiredVisible) {
        setNativeVisibilityOnMainThread(visible = true)
        requestVisibleNativeLayoutForCurrentAttachment()
      }
      logNativeSnapshot(stage = "delegate:didFinish")
    }
  }

  /**
   * Hides the views whatever desiredVisible is. isContentReady then throws "WKNavigation failed: "
   * followed by the description, or "WKNavigation failed." when no description could be read.
   */
  internal fun onNavigationFailed(webView: Pointer, error: Pointer?, provisional: Boolean) {
    navigationPhase = NavigationPhase.FAILED
    contentReady = false
    lastNavigationError = errorDescription(error)
    val phase = if (provisional) "didFailProvisionalNavigation" else "didFailNavigation"
    LOG.warn(
      "WKNavigation delegate: $phase for webView=0x${Pointer.nativeValue(webView).toString(16)} " +
        "error=${lastNavigationError ?: "<unknown>"}",
    )
    dispatchOnMainThreadSync {
      setNativeVisibilityOnMainThread(visible = false)
      logNativeSnapshot(stage = if (provisional) "delegate:didFailProvisional" else "delegate:didFail")
    }
  }

  /**
   * Prefers localizedDescription and falls back to description; a null or zero error pointer
   * yields null.
   */
  private fun errorDescription(error: Pointer?): String? {
    if (error == null || Pointer.nativeValue(error) == 0L) {
      return null
    }
    val localizedDescription = rt.objc_msgSend(error, Sel.localizedDescription)
      ?: rt.objc_msgSend(error, Sel.description)
      ?: return null
    return cString(rt.objc_msgSend(localizedDescription, Sel.UTF8String))
  }

  /**
   * The release step is wrapped in runCatching so that a failure during cleanup does not replace
   * the startup exception that the constructor rethrows.
   */
  private fun cleanupAfterFailedInitialization() {
    runCatching {
      dispatchOnMainThreadSync {
        releaseNativeObjectsOnMainThread()
      }
    }
    webViewPtr = null
    configPtr = null
    attachedParentWindowHandle = null
    desiredVisible = false
    contentReady = false
    navigationPhase = NavigationPhase.IDLE
    lastNavigationError = null
    pendingUrl = null
  }

  /**
   * Unregisters the web view from the bridge first, then removes and releases the delegate, then
   * hides, detaches and releases the web view, then releases the configuration and the container.
   * Every field is set to null whether or not it held an object, so a repeated call does nothing.
   */
  private fun releaseNativeObjectsOnMainThread() {
    webViewPtr?.also { retainedWebView ->
      NavigationDelegateBridge.unregister(retainedWebView)
      navigationDelegatePtr?.let { delegate ->
        ObjCRuntimePtr.INSTANCE.objc_msgSend(retainedWebView, Sel.setNavigationDelegate, null)
        rt.objc_msgSend(delegate, Sel.release)
      }
      navigationDelegatePtr = null
      ObjCRuntimeBool.INSTANCE.objc_msgSend(retainedWebView, Sel.setHidden, 1)
      rt.objc_msgSend(retainedWebView, Sel.removeFromSuperview)
      rt.objc_msgSend(retainedWebView, Sel.release)
    }
    webViewPtr = null

    configPtr?.also { retainedConfiguration ->
      rt.objc_msgSend(retainedConfiguration, Sel.release)
    }
    configPtr = null

    containerViewPtr?.also { retainedContainer ->
      rt.objc_msgSend(retainedContainer, Sel.removeFromSuperview)
      rt.objc_msgSend(retainedContainer, Sel.release)
    }
    containerViewPtr = null
  }

  // Releases an alloc'd object unless init returned that same object
  private fun releaseIfOwned(allocated: Pointer?, initialized: Pointer?) {
    // Example: alloc returns 0x100 and init returns 0x100, so nothing is released and the object
    // stays owned through its field; if init returned null, 0x100 is released here.
    if (allocated == null) return
    if (initialized != null && Pointer.nativeValue(allocated) == Pointer.nativeValue(initialized)) {
      return
    }
    rt.objc_msgSend(allocated, Sel.release)
  }

  /**
   * Every missing native result is turned into IllegalStateException, which the setup catch blocks
   * translate into a startup exception.
   */
  private fun requirePointer(pointer: Pointer?, message: String): Pointer {
    return pointer ?: throw IllegalStateException(message)
  }

  /**
   * JNA passes the Kotlin String as a C string; a null result means no NSString was created, and
   * callers check for that.
   */
  private fun createNSString(value: String): Pointer? {
    return ObjCRuntimeStr.INSTANCE.objc_msgSend(Cls.NSString, Sel.stringWithUTF8String, value)
  }

  /**
   * A null result, either from NSString creation or from urlWithString, is turned into an error by
   * loadUrlOnMainThread.
   */
  private fun createNSURL(urlString: String): Pointer? {
    val nsString = createNSString(urlString) ?: return null
    return ObjCRuntimePtr.INSTANCE.objc_msgSend(Cls.NSURL, Sel.urlWithString, nsString)
  }

  /**
   * windowHandle is the value compared against attachedParentWindowHandle; contentRectOnScreen
   * supplies the height used to flip y for non-flipped views.
   */
  private data class NativeParentContext(
    val windowHandle: Long,
    val window: Pointer,
    val contentView: Pointer,
    val contentRectOnScreen: CGRect.ByValue,
  )

  // ── Companion ───────────────────────────────────────────────────────

  companion object {
    /**
     * Checks whether the macOS WKWebView backend can be instantiated on this
     * machine.  Returns `null` if available, or an
     * [ExternalWebViewUnavailableReason] describing the failure.
     */
    fun preflightCheck(): ExternalWebViewUnavailableReason? {
      // Returns null only when the WebKit framework is loaded and the runtime resolves the
      // WKWebView class. Linkage errors and any Exception all map to BACKEND_RUNTIME_UNAVAILABLE,
      // while other Error types propagate.
      return try {
        if (!WebKitFramework.loaded) {
          LOG.warn("WebKit framework could not be loaded. WKWebView is unavailable.")
          return ExternalWebViewUnavailableReason.BACKEND_RUNTIME_UNAVAILABLE
        }

        // Verify the ObjC runtime is functional
        val rt = ObjCRuntime.INSTANCE
        val wkClass = rt.objc_getClass("WKWebView")
        if (wkClass == null) {
          LOG.warn("WKWebView class not found in ObjC runtime despite WebKit framework being loaded.")
          return ExternalWebViewUnavailableReason.BACKEND_RUNTIME_UNAVAILABLE
        }

        null // Available
      } catch (e: UnsatisfiedLinkError) {
        LOG.warn("ObjC runtime library (libobjc) not available: ${e.message}")
        ExternalWebViewUnavailableReason.BACKEND_RUNTIME_UNAVAILABLE
      } catch (e: NoClassDefFoundError) {
        LOG.warn("JNA native support library unavailable (libjnidispatch not found): ${e.message}")
        ExternalWebViewUnavailableReason.BACKEND_RUNTIME_UNAVAILABLE
      } catch (e: ExceptionInInitializerError) {
        LOG.warn("JNA initialization failed: ${e.message}")
        ExternalWebViewUnavailableReason.BACKEND_RUNTIME_UNAVAILABLE
      } catch (e: Exception) {
        LOG.warn("macOS WKWebView preflight check failed: ${e.message}")
        ExternalWebViewUnavailableReason.BACKEND_RUNTIME_UNAVAILABLE
      }
    }

    /**
     * Constructing the session performs the full native setup and can throw
     * ExternalWebViewStartupException.
     */
    fun create(): MacOSExternalWebViewSession {
      return MacOSExternalWebViewSession()
    }
  }
}
