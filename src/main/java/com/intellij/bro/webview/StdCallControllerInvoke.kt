/*
 * JNA stdcall callback taking its object pointer, an Int error code and a controller pointer, and
 * returning Int.
 */
package com.intellij.bro.webview

import com.sun.jna.Pointer
import com.sun.jna.win32.StdCallLibrary

internal interface StdCallControllerInvoke : StdCallLibrary.StdCallCallback {
  fun invoke(thisPtr: Pointer?, errorCode: Int, controller: Pointer?): Int
}
