package com.intellij.bro.webview

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer

/** objc_msgSend taking and returning a CGRect. */
interface ObjCRuntimeRectReturn : Library {
  fun objc_msgSend(receiver: Pointer?, selector: Pointer?, rect: CGRect.ByValue): CGRect.ByValue

  companion object {
    val INSTANCE: ObjCRuntimeRectReturn by lazy { Native.load("objc", ObjCRuntimeRectReturn::class.java) }
  }
}
