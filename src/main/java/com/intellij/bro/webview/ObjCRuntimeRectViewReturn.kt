package com.intellij.bro.webview

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer

/** objc_msgSend taking a CGRect and a view, returning a CGRect. */
interface ObjCRuntimeRectViewReturn : Library {
  fun objc_msgSend(receiver: Pointer?, selector: Pointer?, rect: CGRect.ByValue, view: Pointer?): CGRect.ByValue

  companion object {
    val INSTANCE: ObjCRuntimeRectViewReturn by lazy { Native.load("objc", ObjCRuntimeRectViewReturn::class.java) }
  }
}
