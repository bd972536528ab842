/*
 * JNA stdcall callback taking its object pointer, sender and args pointers, and returning an Int
 * status.
 */
package com.intellij.bro.webview

import com.sun.jna.Pointer
import com.sun.jna.win32.StdCallLibrary

internal interface StdCallNavigationStartingInvoke : StdCallLibrary.StdCallCallback {
  fun invoke(thisPtr: Pointer?, sender: Pointer?, args: Pointer?): Int
}
