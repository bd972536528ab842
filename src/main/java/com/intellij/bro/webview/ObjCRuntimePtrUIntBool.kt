package com.intellij.bro.webview

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer

/** objc_msgSend with an object, an NSUInteger and a BOOL argument. */
interface ObjCRuntimePtrUIntBool : Library {
  fun objc_msgSend(receiver: Pointer?, selector: Pointer?, pointerArgument: Pointer?, unsignedArgument: Long, boolArgument: Int): Pointer?

  companion object {
    val INSTANCE: ObjCRuntimePtrUIntBool by lazy { Native.load("objc", ObjCRuntimePtrUIntBool::class.java) }
  }
}
