/*
 * JNA stdcall callback taking its object pointer, an Int error code and a pointer to the result as
 * JSON, and returning Int.
 */
package com.intellij.bro.webview

import com.sun.jna.Pointer
import com.sun.jna.win32.StdCallLibrary

internal interface StdCallExecuteScriptCompletedInvoke : StdCallLibrary.StdCallCallback {
  fun invoke(thisPtr: Pointer?, errorCode: Int, resultObjectAsJson: Pointer?): Int
}
