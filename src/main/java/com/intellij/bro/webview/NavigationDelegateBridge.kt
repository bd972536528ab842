/*
 * Builds one Objective-C navigation delegate class at runtime whose five methods are JNA
 * callbacks, and routes each call to the MacOSExternalWebViewSession registered for the web view's
 * native address. A session gets an instance from createDelegateInstance and registers its view;
 * callbacks for an unregistered view find no session and do nothing.
 */
package com.intellij.bro.webview

import com.sun.jna.Callback
import com.sun.jna.Pointer
import java.util.concurrent.ConcurrentHashMap

/**
 * One Objective-C class implementing WKNavigationDelegate, whose instances forward the navigation
 * callbacks of a web view to the session registered for it.
 */
internal object NavigationDelegateBridge {
  /**
   * Keyed by the web view's native address as a Long, the same key that register, unregister and
   * sessionFor compute.
   */
  private val sessions = ConcurrentHashMap<Long, MacOSExternalWebViewSession>()

  fun interface NavigationCallback : Callback {
    fun invoke(self: Pointer?, selector: Pointer?, webView: Pointer?, navigation: Pointer?)
  }

  fun interface NavigationFailedCallback : Callback {
    fun invoke(self: Pointer?, selector: Pointer?, webView: Pointer?, navigation: Pointer?, error: Pointer?)
  }

  /**
   * Returns the view with its session, or null when the view is null or has no session, so the
   * callback does nothing.
   */
  private fun sessionFor(webView: Pointer?): Pair<Pointer, MacOSExternalWebViewSession>? =
    webView?.let { view -> sessions[Pointer.nativeValue(view)]?.let { view to it } }

  // The class keeps the native pointers of these callbacks, so they are held for the life of the process.
  private val started = NavigationCallback { _, _, webView, _ -> sessionFor(webView)?.let { (view, session) -> session.onNavigationStarted(view) } }
  private val committed = NavigationCallback { _, _, webView, _ -> sessionFor(webView)?.let { (view, session) -> session.onNavigationCommitted(view) } }
  private val finished = NavigationCallback { _, _, webView, _ -> sessionFor(webView)?.let { (view, session) -> session.onNavigationFinished(view) } }
  private val failed = NavigationFailedCallback { _, _, webView, _, error ->
    sessionFor(webView)?.let { (view, session) -> session.onNavigationFailed(view, error, provisional = false) }
  }
  private val failedProvisional = NavigationFailedCallback { _, _, webView, _, error ->
    sessionFor(webView)?.let { (view, session) -> session.onNavigationFailed(view, error, provisional = true) }
  }

  /**
   * Built once; if the name is already taken, objc_allocateClassPair returns null, the existing
   * class is looked up instead, and only if that fails too does it throw.
   */
  private val delegateClass: Pointer by lazy {
    val rt = ObjCRuntime.INSTANCE
    val name = "IntellijBroNavigationDelegate"
    // The failure methods' types string has one more object than the others, the error.
    rt.objc_allocateClassPair(rt.objc_getClass("NSObject"), name, 0)?.also { cls ->
      rt.class_addMethod(cls, rt.sel_registerName("webView:didStartProvisionalNavigation:"), started, "v@:@@")
      rt.class_addMethod(cls, rt.sel_registerName("webView:didCommitNavigation:"), committed, "v@:@@")
      rt.class_addMethod(cls, rt.sel_registerName("webView:didFinishNavigation:"), finished, "v@:@@")
      rt.class_addMethod(cls, rt.sel_registerName("webView:didFailNavigation:withError:"), failed, "v@:@@@")
      rt.class_addMethod(cls, rt.sel_registerName("webView:didFailProvisionalNavigation:withError:"), failedProvisional, "v@:@@@")
      rt.objc_registerClassPair(cls)
    } ?: rt.objc_getClass(name) ?: error("Cannot define the $name class.")
  }

  /** A new delegate instance, which the session keeps in navigationDelegatePtr and releases. */
  fun createDelegateInstance(session: MacOSExternalWebViewSession): Pointer? {
    // Sends alloc then init, and stores the result on the session, which releases it.
    val rt = ObjCRuntime.INSTANCE
    return rt.objc_msgSend(rt.objc_msgSend(delegateClass, Sel.alloc), Sel.init).also { session.navigationDelegatePtr = it }
  }

  fun register(webView: Pointer, session: MacOSExternalWebViewSession) {
    sessions[Pointer.nativeValue(webView)] = session
  }

  fun unregister(webView: Pointer) {
    sessions.remove(Pointer.nativeValue(webView))
  }
}
