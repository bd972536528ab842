/*
 * Hosts a WebKitGTK web view inside a host window on Linux. It creates an undecorated GTK window
 * and embeds it either by X11 reparenting or as a Wayland subsurface of the parent surface. The
 * companion picks the backend from DISPLAY, then WAYLAND_DISPLAY, starts one process-wide GTK
 * thread whose loop runs the default main context, and builds a session around it. The session's
 * calls that touch the window, web view or surfaces are sent to that thread through
 * dispatchOnGtkThread. show() creates the window on its first call and re-places it later, while
 * hide(), updateBounds() and loadUrl() act on the window only once it exists; state shared with
 * the GTK thread lives in volatile fields.
 */
package com.intellij.bro.webview

import com.sun.jna.Pointer
import java.awt.Rectangle
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Constructed only through create(), which supplies the default GLib main context and an
 * already-initialised backend; gtkMainContext is the target of each dispatchOnGtkThread call of
 * the session.
 */
internal class LinuxExternalWebViewSession private constructor(
    private val gtkMainContext: Pointer,
    private val backend: LinuxBackend,
) : ExternalWebViewSession, ExternalWebViewReadinessProbe, ExternalWebViewCurrentUrlProvider {

    /**
     * Null until the first show() creates the window; hide() and updateBounds() return early while
     * it is null, and dispose() sets it back to null on the GTK thread.
     */
    @Volatile private var gtkWindowPtr: Pointer? = null
    /**
     * Set together with gtkWindowPtr; loadUrl() and currentUrl() return early while it is null, so
     * a URL requested before the first show is only stored in pendingUrl.
     */
    @Volatile private var webViewPtr: Pointer? = null
    /**
     * X11 window id of the GTK window, 0 until embedX11First() fills it; it stays 0 on Wayland.
     */
    @Volatile private var gtkWindowXid: Long = 0

    /** Current parent handle (XID for X11, wl_surface for Wayland) */
    @Volatile private var attachedParentHandle: Long = 0L
    /**
     * Written by the load-changed handler; isContentReady() compares it against 2, and loadUrl()
     * resets it to -1 for each new request.
     */
    @Volatile private var currentLoadEvent: Int = -1 // no load event received yet

    /**
     * Last URL requested through loadUrl(); the first show() loads it once the view exists, and
     * dispose() clears it.
     */
    @Volatile private var pendingUrl: String? = null
    /** Set when a URL was requested while the existing web view was hidden; the next show() loads it. */
    @Volatile private var loadPendingOnShow = false
    /**
     * Set on the caller thread by show() but cleared on the GTK thread by hide(); loadUrl() reads
     * it to choose between loading at once and deferring to the next show().
     */
    @Volatile private var desiredVisible = false
    /**
     * getAndSet in dispose() lets only the first call tear down, and the other methods check it to
     * become no-ops afterwards.
     */
    private val disposed = AtomicBoolean(false)

    /**
     * Kept in fields so the JNA callback objects stay strongly reachable while the signals are
     * connected to the native view; dispose() drops them.
     */
    private var loadChangedCallback: WebKit2Lib.LoadChangedCallback? = null
    private var loadFailedCallback: WebKit2Lib.LoadFailedCallback? = null

    // Wayland subsurface state (null on X11)
    @Volatile private var wlOurSurface: Pointer? = null
    /**
     * Subsurface that ties wlOurSurface to the current parent; it is replaced on reparent and
     * destroyed on dispose.
     */
    @Volatile private var wlSubsurface: Pointer? = null

    override fun show(placement: ExternalWebViewPlacement) {
        if (disposed.get()) return
        // Set before the parent check and before dispatch, so a loadUrl() made after this call,
        // once the view exists, loads at once rather than setting loadPendingOnShow.
        desiredVisible = true

        val parentHandle = placement.parentWindowHandle ?: run {
            LOG.warn("show(): parentWindowHandle is null, cannot embed GTK window")
            return
        }
        val bounds = placement.bounds

        // The create-or-update choice is made inside the dispatched block, on the GTK thread that
        // also writes gtkWindowPtr.
        dispatchOnGtkThread(gtkMainContext) {
            val gtk = GtkLib.INSTANCE
            if (gtkWindowPtr == null) {
                // First show: create the GTK window with the web view and embed it into the parent.
                val webkit = WebKit2Lib.INSTANCE
                val glib = GLibLib.INSTANCE
                val window = gtk.gtk_window_new(0 /* GTK_WINDOW_TOPLEVEL */)
                    ?: error("gtk_window_new() returned null")
                // Undecorated, so only the web content shows inside the host area.
                gtk.gtk_window_set_decorated(window, 0)
                // Sized to the bounds up front; resizeGtkWindow clamps width and height to at
                // least 1, so a 0x0 placement still yields a 1x1 window.
                resizeGtkWindow(window, bounds)

                // Each view of the process uses the shared webContext from the companion, which is
                // created lazily on first use.
                val webView = webkit.webkit_web_view_new_with_context(webContext)
                    ?: error("webkit_web_view_new_with_context() returned null")
                gtk.gtk_container_add(window, webView)
                // Realizing creates the underlying GDK window, which must exist before its XID or
                // wl_surface can be read below.
                gtk.gtk_widget_realize(window)

                val gdkWindow = gtk.gtk_widget_get_window(window)
                    ?: error("gtk_widget_get_window() returned null after realize")
                // The pointers are published only after realize succeeded; if an error above
                // throws, gtkWindowPtr stays null and the next show() takes the creation branch
                // again.
                gtkWindowPtr = window
                webViewPtr = webView

                loadChangedCallback = object : WebKit2Lib.LoadChangedCallback {
                    override fun invoke(webView: Pointer, loadEvent: Int, userData: Pointer?) {
                        // Runs on the GTK thread, where the signals are emitted; the volatile
                        // write lets isContentReady() read the value from any thread.
                        currentLoadEvent = loadEvent
                        LOG.debug("WebKit load-changed: event=$loadEvent")
                        // On event 2, the same threshold isContentReady() uses, a cookie-consent
                        // dismiss script is run in the page; a failure is only logged and does not
                        // affect loading.
                        if (loadEvent == 2) {
                            runCatching {
                                WebKit2Lib.INSTANCE.webkit_web_view_run_javascript(
                                    webView,
                                    EmbeddedWebContentScripts.buildCookieConsentDismissScript(),
                                    null,
                                    null,
                                    null,
                                )
                            }.onFailure { t ->
                                LOG.warn("Failed to inject cookie-consent dismiss script on WebKit2.", t)
                            }
                        }
                    }
                }
                loadFailedCallback = object : WebKit2Lib.LoadFailedCallback {
                    override fun invoke(webView: Pointer, loadEvent: Int, failingUri: String, error: Pointer, userData: Pointer?): Int {
                        LOG.warn("WebKit load-failed: uri=$failingUri, event=$loadEvent")
                        // Returning 0 lets other handlers and WebKit's default handling still run
                        // for the failure.
                        return 0
                    }
                }
                // Connected with no destroy notify and no flags, so the handlers stay attached for
                // the life of the view.
                glib.g_signal_connect_data(webView, "load-changed", loadChangedCallback!!, null, null, 0)
                glib.g_signal_connect_data(webView, "load-failed", loadFailedCallback!!, null, null, 0)

                // Backend-specific embedding for first show
                when (val b = backend) {
                    is LinuxBackend.X11 -> embedX11First(b, gdkWindow, parentHandle, bounds)
                    is LinuxBackend.Wayland -> embedWaylandFirst(b, gdkWindow, parentHandle, bounds)
                }

                gtk.gtk_widget_show_all(window)
                // Pushes the queued reparent, map or subsurface requests out to the display server
                // now.
                flushDisplay()

                // A URL requested before the view existed is loaded here; loadPendingOnShow is not
                // consulted on this path.
                val ptr = pendingUrl
                if (ptr != null) {
                    webkit.webkit_web_view_load_uri(webView, ptr)
                }
                LOG.info("show(): GTK window created and embedded, parent=0x${parentHandle.toString(16)}")
            } else {
                // Subsequent show: update parent and position
                when (val b = backend) {
                    is LinuxBackend.X11 -> showX11Subsequent(b, parentHandle, bounds)
                    is LinuxBackend.Wayland -> showWaylandSubsequent(b, parentHandle, bounds)
                }
                // gtkWindowPtr is non-null in this branch, which is only taken after creation has
                // set it.
                gtk.gtk_widget_show_all(gtkWindowPtr!!)
                flushDisplay()
                // A URL requested while hidden loads now. A flag rather than the load event: a late
                // event of the previous page can arrive after loadUrl() cleared it, so it is cleared
                // again here, on the thread that delivers the events.
                if (loadPendingOnShow) pendingUrl?.let {
                    currentLoadEvent = -1
                    WebKit2Lib.INSTANCE.webkit_web_view_load_uri(webViewPtr!!, it)
                }
                // Cleared whether or not a URL was loaded, so a stale flag cannot trigger a load
                // on a later show().
                loadPendingOnShow = false
            }
        }
    }

    /**
     * Reparents the GTK window's X window into the parent XID at the bounds' origin, then sizes it
     * to at least 1x1 and maps it; recording the parent lets later shows skip reparenting while it
     * is unchanged.
     */
    private fun embedX11First(b: LinuxBackend.X11, gdkWindow: Pointer, parentXid: Long, bounds: Rectangle) {
        gtkWindowXid = GdkX11Lib.INSTANCE.gdk_x11_window_get_xid(gdkWindow)
        attachedParentHandle = parentXid
        X11Lib.INSTANCE.XReparentWindow(b.display, gtkWindowXid, parentXid, bounds.x, bounds.y)
        X11Lib.INSTANCE.XMoveResizeWindow(b.display, gtkWindowXid, bounds.x, bounds.y,
            bounds.width.coerceAtLeast(1), bounds.height.coerceAtLeast(1))
        X11Lib.INSTANCE.XMapWindow(b.display, gtkWindowXid)
    }

    /**
     * Makes our GTK surface a subsurface of the parent's surface at the bounds' origin; the size
     * is not set here because the subsurface takes the GTK window's size, which resizeGtkWindow
     * already applied.
     */
    private fun embedWaylandFirst(b: LinuxBackend.Wayland, gdkWindow: Pointer, parentHandleVal: Long, bounds: Rectangle) {
        val ourSurface = GdkWaylandLib.INSTANCE.gdk_wayland_window_get_wl_surface(gdkWindow)
            ?: error("gdk_wayland_window_get_wl_surface() returned null")
        wlOurSurface = ourSurface

        // The parent handle is a wl_surface address carried as a Long and turned back into a
        // native pointer.
        val parentSurface = Pointer(parentHandleVal)
        val subsurface = WaylandClientLib.INSTANCE.wl_subcompositor_get_subsurface(b.wlSubcompositor, ourSurface, parentSurface)
            ?: error("wl_subcompositor_get_subsurface() returned null")
        wlSubsurface = subsurface
        attachedParentHandle = parentHandleVal

        // Desynchronized mode lets the web view's own commits appear without waiting for the
        // parent surface to commit.
        WaylandClientLib.INSTANCE.wl_subsurface_set_desync(subsurface)
        WaylandClientLib.INSTANCE.wl_subsurface_set_position(subsurface, bounds.x, bounds.y)
    }

    /**
     * Reparents only when the parent XID differs from the one last attached, then always moves,
     * resizes and remaps. Example: the same parent with bounds x=10, y=20, width 0, height 300
     * sends XMoveResizeWindow with 10, 20, 1, 300 and no reparent.
     */
    private fun showX11Subsequent(b: LinuxBackend.X11, parentXid: Long, bounds: Rectangle) {
        val xid = gtkWindowXid
        if (parentXid != attachedParentHandle) {
            X11Lib.INSTANCE.XReparentWindow(b.display, xid, parentXid, bounds.x, bounds.y)
            attachedParentHandle = parentXid
            LOG.info("show(): X11 reparented to 0x${parentXid.toString(16)}")
        }
        X11Lib.INSTANCE.XMoveResizeWindow(b.display, xid, bounds.x, bounds.y,
            bounds.width.coerceAtLeast(1), bounds.height.coerceAtLeast(1))
        X11Lib.INSTANCE.XMapWindow(b.display, xid)
    }

    /**
     * A Wayland subsurface's parent is fixed when it is created, so a new parent handle destroys
     * the old subsurface and creates a fresh, again desynchronized, one for the same wlOurSurface.
     */
    private fun showWaylandSubsequent(b: LinuxBackend.Wayland, parentHandleVal: Long, bounds: Rectangle) {
        val wlc = WaylandClientLib.INSTANCE
        if (parentHandleVal != attachedParentHandle) {
            wlSubsurface?.let { wlc.wl_subsurface_destroy(it) }
            // wlOurSurface is set by the first show on Wayland, so it is null here only if that
            // first embed did not complete.
            val ourSurface = wlOurSurface ?: error("wlOurSurface is null during Wayland reparent")
            val parentSurface = Pointer(parentHandleVal)
            val newSub = wlc.wl_subcompositor_get_subsurface(b.wlSubcompositor, ourSurface, parentSurface)
                ?: error("wl_subcompositor_get_subsurface() returned null during reparent")
            wlSubsurface = newSub
            wlc.wl_subsurface_set_desync(newSub)
            attachedParentHandle = parentHandleVal
            LOG.info("show(): Wayland subsurface recreated for new parent 0x${parentHandleVal.toString(16)}")
        }
        wlSubsurface?.let { wlc.wl_subsurface_set_position(it, bounds.x, bounds.y) }
        // The subsurface takes the GTK window's size, so the window follows the host area.
        gtkWindowPtr?.let { resizeGtkWindow(it, bounds) }
    }

    private fun resizeGtkWindow(window: Pointer, bounds: Rectangle) {
        GtkLib.INSTANCE.gtk_window_resize(window, bounds.width.coerceAtLeast(1), bounds.height.coerceAtLeast(1))
    }

    /**
     * Flushes whichever connection the backend holds; called after changes that must reach the
     * server.
     */
    private fun flushDisplay() {
        when (val b = backend) {
            is LinuxBackend.X11 -> X11Lib.INSTANCE.XFlush(b.display)
            is LinuxBackend.Wayland -> WaylandClientLib.INSTANCE.wl_display_flush(b.wlDisplay)
        }
    }

    /**
     * Does nothing before the first show or after dispose. On X11 the embedded window is also
     * unmapped by XID, since it was mapped directly with XMapWindow; on Wayland only the GTK
     * widget is hidden.
     */
    override fun hide() {
        if (disposed.get() || gtkWindowPtr == null) return
        dispatchOnGtkThread(gtkMainContext) {
            when (val b = backend) {
                is LinuxBackend.X11 -> {
                    X11Lib.INSTANCE.XUnmapWindow(b.display, gtkWindowXid)
                    X11Lib.INSTANCE.XFlush(b.display)
                }
                is LinuxBackend.Wayland -> {}
            }
            gtkWindowPtr?.let { GtkLib.INSTANCE.gtk_widget_hide(it) }
            // Cleared on the GTK thread after the hide, so a loadUrl() arriving between this call
            // and the dispatch still loads at once.
            desiredVisible = false
            LOG.debug("hide()")
        }
    }

    /**
     * Always records the URL and resets readiness, even before the view exists or while it is
     * hidden. Once the view exists and is visible, the load runs on the GTK thread. Example: with
     * forceReload true and a url equal to the view's current URI, webkit_web_view_reload is
     * called; with forceReload false, load_uri is always used.
     */
    override fun loadUrl(url: String, forceReload: Boolean) {
        LOG.info("loadUrl(): $url")
        pendingUrl = url
        // Reset here so isContentReady() reports false from this call until the new page's events
        // arrive.
        currentLoadEvent = -1 // reset readiness immediately
        // Before the first show there is no view; that first show loads pendingUrl.
        val wv = webViewPtr ?: return
        // While hidden, the URL is only stored in pendingUrl, and the next show() loads it.
        if (!desiredVisible) {
            loadPendingOnShow = true
            return
        }
        dispatchOnGtkThread(gtkMainContext) {
            prepareForForceReloadOnGtkThread(forceReload)
            // The current URI is read on the GTK thread when the load runs, not when loadUrl() was
            // called.
            val shouldReloadCurrentDocument =
                forceReload && WebKit2Lib.INSTANCE.webkit_web_view_get_uri(wv) == url
            if (shouldReloadCurrentDocument) {
                WebKit2Lib.INSTANCE.webkit_web_view_reload(wv)
            } else {
                WebKit2Lib.INSTANCE.webkit_web_view_load_uri(wv, url)
            }
        }
    }

    private fun prepareForForceReloadOnGtkThread(forceReload: Boolean) {
        if (!forceReload) return
    }

    /**
     * Moves and resizes without touching the parent, so a parent change needs show(). On Wayland
     * it does nothing while no subsurface exists.
     */
    override fun updateBounds(placement: ExternalWebViewPlacement) {
        if (disposed.get() || gtkWindowPtr == null) return
        val bounds = placement.bounds
        dispatchOnGtkThread(gtkMainContext) {
            when (val b = backend) {
                is LinuxBackend.X11 -> {
                    X11Lib.INSTANCE.XMoveResizeWindow(b.display, gtkWindowXid, bounds.x, bounds.y,
                        bounds.width.coerceAtLeast(1), bounds.height.coerceAtLeast(1))
                    X11Lib.INSTANCE.XFlush(b.display)
                }
                is LinuxBackend.Wayland -> {
                    wlSubsurface?.let {
                        WaylandClientLib.INSTANCE.wl_subsurface_set_position(it, bounds.x, bounds.y)
                        gtkWindowPtr?.let { window -> resizeGtkWindow(window, bounds) }
                        WaylandClientLib.INSTANCE.wl_display_flush(b.wlDisplay)
                    }
                }
            }
        }
    }

    override fun dispose() {
        // getAndSet makes dispose() idempotent: the second and later calls return at once.
        if (disposed.getAndSet(true)) return
        LOG.info("dispose(): cleaning up Linux webview session")
        val ptr = gtkWindowPtr
        if (ptr != null) {
            // Teardown runs on the GTK thread, and the subsurface is destroyed before the GTK
            // window whose surface it wraps.
            dispatchOnGtkThread(gtkMainContext) {
                wlSubsurface?.let { WaylandClientLib.INSTANCE.wl_subsurface_destroy(it) }
                GtkLib.INSTANCE.gtk_widget_destroy(ptr)
                // GDK's unmap and destroy requests reach the server before the caller may destroy
                // the parent window, which takes the embedded window with it and would make them fail.
                if (backend is LinuxBackend.X11) GdkX11Lib.INSTANCE.gdk_flush()
                // Reset on the GTK thread after destruction so the fields no longer hold pointers
                // to destroyed objects.
                gtkWindowPtr = null
                webViewPtr = null
                gtkWindowXid = 0
                attachedParentHandle = 0L
                wlOurSurface = null
                wlSubsurface = null
            }
        }
        // The GTK thread and its loop serve every session of the process, so they keep running:
        // WebKitGTK stays bound to that thread.
        if (backend is LinuxBackend.X11) {
            // Each X11 session opened its own display connection in createX11, so it is closed
            // here; Wayland sessions use GDK's wl_display and close nothing.
            X11Lib.INSTANCE.XCloseDisplay(backend.display)
        }
        loadChangedCallback = null
        loadFailedCallback = null
        pendingUrl = null
        desiredVisible = false
    }

    /**
     * Ready once the last load event is 2 or higher; a new loadUrl() sets it back to -1, so
     * readiness tracks the latest request, except for a late event of the previous page.
     */
    override fun isContentReady(): Boolean {
        if (disposed.get()) return false
        return currentLoadEvent >= 2
    }

    /**
     * The URI is read on the GTK thread and returned after dispatchOnGtkThread returns; null when
     * disposed, before the first show, or when WebKit reports no URI.
     */
    override fun currentUrl(): String? {
        if (disposed.get()) return null
        val wv = webViewPtr ?: return null
        var url: String? = null
        dispatchOnGtkThread(gtkMainContext) { url = WebKit2Lib.INSTANCE.webkit_web_view_get_uri(wv) }
        return url
    }

    companion object {
        /**
         * Checks that both GTK/WebKit2GTK and the relevant display backend libraries are loadable via JNA.
         * Chooses X11 or Wayland backend based on available environment variables.
         * Returns the appropriate [ExternalWebViewUnavailableReason] if any required library is missing,
         * or null if the webview can be launched.
         */
        fun preflightCheck(): ExternalWebViewUnavailableReason? {
            // DISPLAY wins over WAYLAND_DISPLAY, the same order create() uses, so the libraries
            // checked match the backend create() will pick.
            val backendKind = when {
                !System.getenv("DISPLAY").isNullOrBlank() -> "x11"
                !System.getenv("WAYLAND_DISPLAY").isNullOrBlank() -> "wayland"
                else -> {
                    LOG.warn("preflightCheck(): neither DISPLAY nor WAYLAND_DISPLAY is set")
                    return ExternalWebViewUnavailableReason.BACKEND_RUNTIME_UNAVAILABLE
                }
            }
            // Each INSTANCE access loads a library; the first one that fails ends the check, and
            // each failure kind maps to the same reason.
            return try {
                // Accessing each INSTANCE loads the corresponding native library
                GLibLib.INSTANCE
                GtkLib.INSTANCE
                WebKit2Lib.INSTANCE
                CLib.INSTANCE
                when (backendKind) {
                    "x11" -> {
                        GdkX11Lib.INSTANCE
                        X11Lib.INSTANCE
                    }
                    else -> {
                        GdkWaylandLib.INSTANCE
                        WaylandClientLib.INSTANCE
                    }
                }
                // Null means all required libraries loaded.
                null
            } catch (e: UnsatisfiedLinkError) {
                LOG.warn("preflightCheck(): required native library unavailable: ${e.message}")
                ExternalWebViewUnavailableReason.BACKEND_RUNTIME_UNAVAILABLE
            } catch (e: NoClassDefFoundError) {
                // Thrown when the JNA native support library is missing
                LOG.warn("preflightCheck(): JNA native support library unavailable: ${e.message}")
                ExternalWebViewUnavailableReason.BACKEND_RUNTIME_UNAVAILABLE
            } catch (e: ExceptionInInitializerError) {
                // Thrown when JNA's static initialization fails
                LOG.warn("preflightCheck(): JNA initialization failed: ${e.message}")
                ExternalWebViewUnavailableReason.BACKEND_RUNTIME_UNAVAILABLE
            } catch (e: Exception) {
                LOG.warn("preflightCheck(): unexpected error: ${e.message}")
                ExternalWebViewUnavailableReason.BACKEND_RUNTIME_UNAVAILABLE
            }
        }

        /**
         * Creates the appropriate [LinuxExternalWebViewSession] for the current display backend.
         * X11 is used when DISPLAY is set; Wayland when only WAYLAND_DISPLAY is set.
         *
         * @throws com.intellij.bro.webview.ExternalWebViewStartupException on failure.
         */
        fun create(): LinuxExternalWebViewSession {
            // Sessions run on the default main context, the one GDK, GTK and WebKit attach their
            // sources to.
            val glib = GLibLib.INSTANCE
            val ctx = glib.g_main_context_default()
                ?: throw ExternalWebViewStartupException(
                    ExternalWebViewUnavailableReason.BACKEND_STARTUP_FAILED,
                    "g_main_context_default() returned null",
                )
            return when {
                !System.getenv("DISPLAY").isNullOrBlank() ->
                    createX11(glib, ctx)
                !System.getenv("WAYLAND_DISPLAY").isNullOrBlank() ->
                    createWayland(glib, ctx)
                else -> throw ExternalWebViewStartupException(
                    ExternalWebViewUnavailableReason.BACKEND_RUNTIME_UNAVAILABLE,
                    "Neither DISPLAY nor WAYLAND_DISPLAY is set",
                )
            }
        }

        private fun createX11(glib: GLibLib, ctx: Pointer): LinuxExternalWebViewSession {
            // Each X11 session opens its own X connection for reparenting and moving its window;
            // dispose() closes it.
            val x11Display = X11Lib.INSTANCE.XOpenDisplay(null)
                ?: throw ExternalWebViewStartupException(
                    ExternalWebViewUnavailableReason.BACKEND_RUNTIME_UNAVAILABLE,
                    "XOpenDisplay() returned null — cannot connect to X11 display",
                )

            // GDK_BACKEND is set on the GTK thread before gtk_init_check, so GDK uses X11 even
            // when Wayland is also available. If setup fails, the connection just opened is closed
            // before the exception is rethrown.
            runCatching {
                runOnGtkThread(glib, ctx, "X11") {
                    CLib.INSTANCE.setenv("GDK_BACKEND", "x11", 1)
                    check(GtkLib.INSTANCE.gtk_init_check(null, null) != 0) { "gtk_init_check() failed" }
                }
            }.onFailure { X11Lib.INSTANCE.XCloseDisplay(x11Display) }.getOrThrow()
            LOG.info("create(): X11 GTK main loop started")
            return LinuxExternalWebViewSession(ctx, LinuxBackend.X11(x11Display))
        }

        /**
         * All Wayland setup runs in one block on the GTK thread; errors are caught inside and
         * rethrown below as a startup exception, so runOnGtkThread sees the block succeed.
         */
        private fun createWayland(glib: GLibLib, ctx: Pointer): LinuxExternalWebViewSession {
            // These are written on the GTK thread and read after it has run the setup.
            var wlDisplay: Pointer? = null
            var wlSubcompositor: Pointer? = null
            var startupError: Throwable? = null

            runOnGtkThread(glib, ctx, "Wayland") {
                try {
                    CLib.INSTANCE.setenv("GDK_BACKEND", "wayland", 1)
                    check(GtkLib.INSTANCE.gtk_init_check(null, null) != 0) { "gtk_init_check() failed" }
                    val gdkDisplay = GdkWaylandLib.INSTANCE.gdk_display_get_default()
                        ?: error("gdk_display_get_default() returned null")
                    val wld = GdkWaylandLib.INSTANCE.gdk_wayland_display_get_wl_display(gdkDisplay)
                        ?: error("gdk_wayland_display_get_wl_display() returned null — not a Wayland display")
                    wlDisplay = wld
                    // The result becomes the subcompositor that show() builds subsurfaces from.
                    wlSubcompositor = enumerateWlSubcompositor(wld)
                } catch (t: Throwable) {
                    startupError = t
                }
            }

            // Thrown on the caller thread, after runOnGtkThread has returned.
            startupError?.let { e ->
                throw ExternalWebViewStartupException(
                    ExternalWebViewUnavailableReason.BACKEND_STARTUP_FAILED,
                    "Wayland GTK setup failed: ${e.message}",
                    e,
                )
            }
            LOG.info("create(): Wayland GTK main loop started, wl_subcompositor=$wlSubcompositor")
            return LinuxExternalWebViewSession(
                ctx,
                LinuxBackend.Wayland(
                    wlDisplay ?: error("wlDisplay was not set after startup"),
                    wlSubcompositor ?: error("wlSubcompositor was not set after startup"),
                )
            )
        }

        /**
         * The views share a context of their own: WebKit's default context is released by an exit
         * handler on whichever thread ends the process, and WebKit aborts off its own thread.
         */
        private val webContext: Pointer by lazy { WebKit2Lib.INSTANCE.webkit_web_context_new() ?: error("webkit_web_context_new() returned null") }
        /**
         * Guarded by the synchronized runOnGtkThread; once set, later calls dispatch to the
         * running loop instead of starting a second thread.
         */
        private var gtkThreadStarted = false

        /**
         * Runs [setup] on the process's one GTK thread and waits for it. The first call starts that
         * thread, which then iterates a loop on [ctx] for good: the default context, to which GDK,
         * GTK and WebKit attach their sources. Later calls dispatch to it.
         */
        @Synchronized
        private fun runOnGtkThread(glib: GLibLib, ctx: Pointer, backendName: String, setup: () -> Unit) {
            // Later sessions reuse the running loop; a failure of setup is rethrown as a startup
            // exception naming the backend.
            if (gtkThreadStarted) {
                runCatching { dispatchOnGtkThread(ctx, setup) }.onFailure { startupFailed(backendName, it) }
                return
            }
            val loop = glib.g_main_loop_new(ctx, 0) ?: startupFailed(backendName, IllegalStateException("g_main_loop_new() returned null"))
            // Set before the thread starts, so even a failed first setup leaves the loop thread
            // running, and later calls dispatch to it.
            gtkThreadStarted = true
            val readyLatch = CountDownLatch(1)
            var failure: Throwable? = null
            // setup runs first on the new thread, the latch is released in finally whether or not
            // setup threw, and only then does the thread enter g_main_loop_run for the rest of the
            // process.
            Thread({
                try {
                    setup()
                } catch (t: Throwable) {
                    failure = t
                } finally {
                    readyLatch.countDown()
                }
                glib.g_main_loop_run(loop)
            }, "intellij-bro-gtk").apply { isDaemon = true; start() }
            // Waits at most 5 seconds for setup; a timeout throws even if setup succeeds later.
            awaitReady(readyLatch, backendName)
            // failure is read after the latch wait, and the countDown/await pair makes the
            // thread's write visible here.
            failure?.let { startupFailed(backendName, it) }
        }

        /**
         * Declared as returning Nothing, so it can stand on the right of an elvis, as in the
         * g_main_loop_new check.
         */
        private fun startupFailed(backendName: String, cause: Throwable): Nothing =
            throw ExternalWebViewStartupException(
                ExternalWebViewUnavailableReason.BACKEND_STARTUP_FAILED,
                "$backendName GTK setup failed: ${cause.message}",
                cause,
            )

        private fun awaitReady(latch: CountDownLatch, backendName: String) {
            if (!latch.await(5, TimeUnit.SECONDS)) {
                throw ExternalWebViewStartupException(
                    ExternalWebViewUnavailableReason.BACKEND_STARTUP_FAILED,
                    "$backendName GTK main loop did not start within 5 seconds",
                )
            }
        }
    }
}
