/*
 * Maps each Objective-C method name used by the webview code to its runtime selector pointer,
 * which is passed as the selector argument of the objc_msgSend bindings. Each property calls
 * sel_registerName on its first read and then keeps that pointer, so all callers share one value
 * per name. A name with trailing colons expects that many arguments after the receiver and
 * selector.
 */
package com.intellij.bro.webview

import com.sun.jna.Pointer

// Objective-C selectors, registered on first use.
internal object Sel {
  /**
   * This is a getter rather than a stored value, so ObjCRuntime.INSTANCE is read only when a
   * selector is first resolved, not when Sel itself is initialized.
   */
  private val rt get() = ObjCRuntime.INSTANCE

  /**
   * lazy uses its default synchronized mode, so concurrent first reads still call sel_registerName
   * only once per property. The runtime returns the same selector for the same name anyway.
   */
  val alloc: Pointer? by lazy { rt.sel_registerName("alloc") }
  val init: Pointer? by lazy { rt.sel_registerName("init") }
  val sharedApplication: Pointer? by lazy { rt.sel_registerName("sharedApplication") }
  /**
   * The trailing colon is part of the name: initWithFrame: takes one argument, while
   * initWithFrame:configuration: below takes two.
   */
  val initWithFrame: Pointer? by lazy { rt.sel_registerName("initWithFrame:") }
  val initWithFrameConfiguration: Pointer? by lazy { rt.sel_registerName("initWithFrame:configuration:") }
  val release: Pointer? by lazy { rt.sel_registerName("release") }
  val setHidden: Pointer? by lazy { rt.sel_registerName("setHidden:") }
  val setFrame: Pointer? by lazy { rt.sel_registerName("setFrame:") }
  val frame: Pointer? by lazy { rt.sel_registerName("frame") }
  val bounds: Pointer? by lazy { rt.sel_registerName("bounds") }
  val removeFromSuperview: Pointer? by lazy { rt.sel_registerName("removeFromSuperview") }
  val superview: Pointer? by lazy { rt.sel_registerName("superview") }
  val addSubview: Pointer? by lazy { rt.sel_registerName("addSubview:") }
  /**
   * Three colons mean three arguments. These match the view, 64-bit position and relative-view
   * parameters of ObjCRuntimeSubviewOrder.objc_msgSend.
   */
  val addSubviewPositionedRelativeTo: Pointer? by lazy { rt.sel_registerName("addSubview:positioned:relativeTo:") }
  val window: Pointer? by lazy { rt.sel_registerName("window") }
  val keyWindow: Pointer? by lazy { rt.sel_registerName("keyWindow") }
  val mainWindow: Pointer? by lazy { rt.sel_registerName("mainWindow") }
  val isHidden: Pointer? by lazy { rt.sel_registerName("isHidden") }
  val contentView: Pointer? by lazy { rt.sel_registerName("contentView") }
  val convertRectToScreen: Pointer? by lazy { rt.sel_registerName("convertRectToScreen:") }
  val convertRectToView: Pointer? by lazy { rt.sel_registerName("convertRect:toView:") }
  val loadRequest: Pointer? by lazy { rt.sel_registerName("loadRequest:") }
  val reload: Pointer? by lazy { rt.sel_registerName("reload") }
  val URL: Pointer? by lazy { rt.sel_registerName("URL") }
  val absoluteString: Pointer? by lazy { rt.sel_registerName("absoluteString") }
  val urlWithString: Pointer? by lazy { rt.sel_registerName("URLWithString:") }
  val requestWithURL: Pointer? by lazy { rt.sel_registerName("requestWithURL:") }
  val description: Pointer? by lazy { rt.sel_registerName("description") }
  val localizedDescription: Pointer? by lazy { rt.sel_registerName("localizedDescription") }
  val stringWithUTF8String: Pointer? by lazy { rt.sel_registerName("stringWithUTF8String:") }
  val UTF8String: Pointer? by lazy { rt.sel_registerName("UTF8String") }
  val setAutoresizingMask: Pointer? by lazy { rt.sel_registerName("setAutoresizingMask:") }
  val setCustomUserAgent: Pointer? by lazy { rt.sel_registerName("setCustomUserAgent:") }
  val setAllowsBackForwardNavigationGestures: Pointer? by lazy {
    rt.sel_registerName("setAllowsBackForwardNavigationGestures:")
  }
  val setNavigationDelegate: Pointer? by lazy { rt.sel_registerName("setNavigationDelegate:") }
  val evaluateJavaScriptCompletionHandler: Pointer? by lazy {
    rt.sel_registerName("evaluateJavaScript:completionHandler:")
  }
  val addUserScript: Pointer? by lazy { rt.sel_registerName("addUserScript:") }
  val setUserContentController: Pointer? by lazy { rt.sel_registerName("setUserContentController:") }
  /**
   * Takes three arguments: the script source, an injection time and a main-frame flag, in the
   * order the name lists them.
   */
  val initWithSourceInjectionTimeForMainFrameOnly: Pointer? by lazy {
    rt.sel_registerName("initWithSource:injectionTime:forMainFrameOnly:")
  }
  val estimatedProgress: Pointer? by lazy { rt.sel_registerName("estimatedProgress") }
  val isLoading: Pointer? by lazy { rt.sel_registerName("isLoading") }
  val title: Pointer? by lazy { rt.sel_registerName("title") }
  /**
   * setNeedsDisplay: and setNeedsLayout: each take one argument, while layoutSubtreeIfNeeded and
   * displayIfNeeded take none.
   */
  val setNeedsDisplay: Pointer? by lazy { rt.sel_registerName("setNeedsDisplay:") }
  val setNeedsLayout: Pointer? by lazy { rt.sel_registerName("setNeedsLayout:") }
  val layoutSubtreeIfNeeded: Pointer? by lazy { rt.sel_registerName("layoutSubtreeIfNeeded") }
  val displayIfNeeded: Pointer? by lazy { rt.sel_registerName("displayIfNeeded") }
  /**
   * With no colon, isFlipped is sent with only the receiver and selector.
   */
  val isFlipped: Pointer? by lazy { rt.sel_registerName("isFlipped") }
}
