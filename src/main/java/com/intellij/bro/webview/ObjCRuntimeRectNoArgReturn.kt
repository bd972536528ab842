package com.intellij.bro.webview

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer

/** objc_msgSend returning a CGRect. */
interface ObjCRuntimeRectNoArgReturn : Library {
  fun objc_msgSend(receiver: Pointer?, selector: Pointer?): CGRect.ByValue

  companion object {
    val INSTANCE: ObjCRuntimeRectNoArgReturn by lazy { Native.load("objc", ObjCRuntimeRectNoArgReturn::class.java) }
  }
}
