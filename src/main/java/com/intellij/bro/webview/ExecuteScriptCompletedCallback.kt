/*
 * Collects the outcome of a WebView2 ExecuteScript call into caller-owned references: the JSON
 * result text on success, or an IllegalStateException on a failing HRESULT or a crash. The latch
 * is counted down on every path, so a caller awaits it before reading either reference.
 */
package com.intellij.bro.webview

import com.sun.jna.Pointer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference

internal class ExecuteScriptCompletedCallback(
  private val callbackFailure: AtomicReference<RuntimeException>,
  private val resultRef: AtomicReference<String?>,
  private val completionLatch: CountDownLatch,
) : StdCallExecuteScriptCompletedInvoke {
  override fun invoke(thisPtr: Pointer?, errorCode: Int, resultObjectAsJson: Pointer?): Int {
    try {
      if (errorCode != WebView2Contract.S_OK) {
        callbackFailure.set(
          IllegalStateException(
            "WebView2 ExecuteScript callback failed " +
              "(callbackHr=${WebView2ControllerCreation.formatHResult(errorCode)}).",
          ),
        )
      } else {
        // A null result pointer stores null instead of failing; otherwise the UTF-16 JSON is read
        // from offset 0.
        resultRef.set(resultObjectAsJson?.getWideString(0))
      }
    } catch (failure: Throwable) {
      callbackFailure.set(IllegalStateException("WebView2 ExecuteScript callback crashed.", failure))
      perfWarn("WebView2 ExecuteScript callback failed.", failure)
    } finally {
      completionLatch.countDown()
    }
    return errorCode
  }
}
