/*
 * JNA stdcall callback taking its object pointer, a sender pointer and an args pointer, and
 * returning Int.
 */
package com.intellij.bro.webview

import com.sun.jna.Pointer
import com.sun.jna.win32.StdCallLibrary

internal interface StdCallContentLoadingInvoke : StdCallLibrary.StdCallCallback {
  fun invoke(thisPtr: Pointer?, sender: Pointer?, args: Pointer?): Int
}
