package com.intellij.bro.webview

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer

/** objc_msgSend (objc_msgSend_stret on x86_64, see [CG_RECT_RETURN_OPTIONS]) taking a CGRect and a view, returning a CGRect. */
interface ObjCRuntimeRectViewReturn : Library {
  fun objc_msgSend(receiver: Pointer?, selector: Pointer?, rect: CGRect.ByValue, view: Pointer?): CGRect.ByValue

  companion object {
    val INSTANCE: ObjCRuntimeRectViewReturn by lazy { Native.load("objc", ObjCRuntimeRectViewReturn::class.java, CG_RECT_RETURN_OPTIONS) }
  }
}
