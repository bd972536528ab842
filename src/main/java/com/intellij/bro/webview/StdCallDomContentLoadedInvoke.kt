/*
 * JNA stdcall callback taking its object pointer, a sender and an args pointer, and returning an
 * Int status.
 */
package com.intellij.bro.webview

import com.sun.jna.Pointer
import com.sun.jna.win32.StdCallLibrary

internal interface StdCallDomContentLoadedInvoke : StdCallLibrary.StdCallCallback {
  fun invoke(thisPtr: Pointer?, sender: Pointer?, args: Pointer?): Int
}
