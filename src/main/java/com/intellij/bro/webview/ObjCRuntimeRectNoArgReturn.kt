/*
 * Binds the Objective-C message send with no arguments beyond receiver and selector, so a CGRect
 * comes back by value; the objc library loads on first INSTANCE use.
 */
package com.intellij.bro.webview

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer

/** objc_msgSend (objc_msgSend_stret on x86_64, see [CG_RECT_RETURN_OPTIONS]) returning a CGRect. */
interface ObjCRuntimeRectNoArgReturn : Library {
  fun objc_msgSend(receiver: Pointer?, selector: Pointer?): CGRect.ByValue

  companion object {
    val INSTANCE: ObjCRuntimeRectNoArgReturn by lazy { Native.load("objc", ObjCRuntimeRectNoArgReturn::class.java, CG_RECT_RETURN_OPTIONS) }
  }
}
