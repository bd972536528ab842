/*
 * JNA stdcall callback in the COM QueryInterface shape: object pointer, interface id pointer and
 * out pointer, returning Int.
 */
package com.intellij.bro.webview

import com.sun.jna.Pointer
import com.sun.jna.win32.StdCallLibrary

internal interface StdCallQueryInterface : StdCallLibrary.StdCallCallback {
  fun invoke(thisPtr: Pointer?, riid: Pointer?, ppvObject: Pointer?): Int
}
