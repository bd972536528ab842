/*
 * Typed binding of objc_msgSend in libobjc for messages like addSubview:positioned:relativeTo:,
 * with the position passed as a 64-bit Long.
 */
package com.intellij.bro.webview

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer

interface ObjCRuntimeSubviewOrder : Library {
  fun objc_msgSend(
    receiver: Pointer?,
    selector: Pointer?,
    view: Pointer?,
    positioned: Long,
    relativeTo: Pointer?,
  ): Pointer?

  companion object {
    val INSTANCE: ObjCRuntimeSubviewOrder by lazy { Native.load("objc", ObjCRuntimeSubviewOrder::class.java) }
  }
}
