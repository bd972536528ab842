/*
 * Declares objc_msgSend with one Int argument, so messages taking a BOOL get 1 for yes and 0 for
 * no.
 */
package com.intellij.bro.webview

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer

/** objc_msgSend with one BOOL argument (0 or 1). */
interface ObjCRuntimeBool : Library {
  fun objc_msgSend(receiver: Pointer?, selector: Pointer?, value: Int): Pointer?

  companion object {
    val INSTANCE: ObjCRuntimeBool by lazy { Native.load("objc", ObjCRuntimeBool::class.java) }
  }
}
