/*
 * Declares objc_msgSend with one pointer argument, for messages taking a single object; the result
 * is the returned object or null.
 */
package com.intellij.bro.webview

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer

/** objc_msgSend with one object argument. */
interface ObjCRuntimePtr : Library {
  fun objc_msgSend(receiver: Pointer?, selector: Pointer?, argument: Pointer?): Pointer?

  companion object {
    val INSTANCE: ObjCRuntimePtr by lazy { Native.load("objc", ObjCRuntimePtr::class.java) }
  }
}
