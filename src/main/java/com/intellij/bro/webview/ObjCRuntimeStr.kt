/*
 * Binds the objc library's message send for a single String argument; the lazy INSTANCE loads the
 * library only on first access.
 */
package com.intellij.bro.webview

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer

/** objc_msgSend with one C string argument. */
interface ObjCRuntimeStr : Library {
  fun objc_msgSend(receiver: Pointer?, selector: Pointer?, value: String): Pointer?

  companion object {
    val INSTANCE: ObjCRuntimeStr by lazy { Native.load("objc", ObjCRuntimeStr::class.java) }
  }
}
