/*
 * Looks up Objective-C class pointers by name through the Objective-C runtime, each once on first
 * access and then reused. WebKit lookups read WebKitFramework.loaded first, so that value is
 * evaluated before the runtime is asked for those classes.
 */
package com.intellij.bro.webview

import com.sun.jna.Pointer

/**
 * Objective-C class references.
 *
 * The references returned by [ObjCRuntime.objc_getClass] are looked up once and cached.
 */
internal object Cls {

  private val rt get() = ObjCRuntime.INSTANCE

  // AppKit classes

  val NSApplication: Pointer? by lazy { rt.objc_getClass("NSApplication") }
  val NSView: Pointer? by lazy { rt.objc_getClass("NSView") }

  // WebKit classes

  val WKWebView: Pointer? by lazy { WebKitFramework.loaded.let { rt.objc_getClass("WKWebView") } }
  /**
   * The let result is discarded; reading loaded only makes its evaluation happen before the class
   * lookup.
   */
  val WKWebViewConfiguration: Pointer? by lazy { WebKitFramework.loaded.let { rt.objc_getClass("WKWebViewConfiguration") } }
  val WKUserScript: Pointer? by lazy { WebKitFramework.loaded.let { rt.objc_getClass("WKUserScript") } }
  val WKUserContentController: Pointer? by lazy { WebKitFramework.loaded.let { rt.objc_getClass("WKUserContentController") } }

  // Foundation classes

  val NSURL: Pointer? by lazy { rt.objc_getClass("NSURL") }
  val NSURLRequest: Pointer? by lazy { rt.objc_getClass("NSURLRequest") }
  val NSString: Pointer? by lazy { rt.objc_getClass("NSString") }

}
