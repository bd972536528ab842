package com.intellij.bro.webview

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer

/** objc_msgSend (objc_msgSend_stret on x86_64, see [CG_RECT_RETURN_OPTIONS]) taking and returning a CGRect. */
interface ObjCRuntimeRectReturn : Library {
  fun objc_msgSend(receiver: Pointer?, selector: Pointer?, rect: CGRect.ByValue): CGRect.ByValue

  companion object {
    val INSTANCE: ObjCRuntimeRectReturn by lazy { Native.load("objc", ObjCRuntimeRectReturn::class.java, CG_RECT_RETURN_OPTIONS) }
  }
}
