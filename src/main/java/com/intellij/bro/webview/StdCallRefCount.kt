/*
 * JNA stdcall callback taking only the object pointer and returning an Int count.
 */
package com.intellij.bro.webview

import com.sun.jna.Pointer
import com.sun.jna.win32.StdCallLibrary

internal interface StdCallRefCount : StdCallLibrary.StdCallCallback {
  fun invoke(thisPtr: Pointer?): Int
}
