/*
 * Typed binding of objc_msgSend in libobjc for messages taking one integer argument, passed as a
 * 64-bit Long.
 */
package com.intellij.bro.webview

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer

interface ObjCRuntimeUInt : Library {
  fun objc_msgSend(receiver: Pointer?, selector: Pointer?, uintValue: Long): Pointer?

  companion object {
    val INSTANCE: ObjCRuntimeUInt by lazy { Native.load("objc", ObjCRuntimeUInt::class.java) }
  }
}
