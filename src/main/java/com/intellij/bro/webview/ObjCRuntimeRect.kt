package com.intellij.bro.webview

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer

/** objc_msgSend with a CGRect argument, alone or followed by an object. */
interface ObjCRuntimeRect : Library {
  fun objc_msgSend(receiver: Pointer?, selector: Pointer?, rect: CGRect.ByValue): Pointer?

  fun objc_msgSend(receiver: Pointer?, selector: Pointer?, rect: CGRect.ByValue, argument: Pointer?): Pointer?

  companion object {
    val INSTANCE: ObjCRuntimeRect by lazy { Native.load("objc", ObjCRuntimeRect::class.java) }
  }
}
