/*
 * Declares objc_msgSend as returning a double, so messages whose result is a floating-point value
 * can be read.
 */
package com.intellij.bro.webview

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer

/** objc_msgSend returning a double. */
interface ObjCRuntimeFP : Library {
  fun objc_msgSend(receiver: Pointer?, selector: Pointer?): Double

  companion object {
    val INSTANCE: ObjCRuntimeFP by lazy { Native.load("objc", ObjCRuntimeFP::class.java) }
  }
}
