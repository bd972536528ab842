/*
 * Typed binding of objc_msgSend in libobjc for messages taking two pointer arguments, such as
 * evaluateJavaScript:completionHandler:. The library loads on first INSTANCE access.
 */
package com.intellij.bro.webview

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer

interface ObjCRuntimeTwoPtrs : Library {
  fun objc_msgSend(receiver: Pointer?, selector: Pointer?, firstArg: Pointer?, secondArg: Pointer?): Pointer?

  companion object {
    val INSTANCE: ObjCRuntimeTwoPtrs by lazy { Native.load("objc", ObjCRuntimeTwoPtrs::class.java) }
  }
}
