/*
 * Receives the result of WebView2 environment creation and hands it to the session. On success the
 * environment pointer is stored there; otherwise an ExternalWebViewStartupException with reason
 * BACKEND_RUNTIME_UNAVAILABLE goes into callbackFailure. The latch is counted down on every path,
 * so a thread awaiting it wakes after success, failure or a crash here.
 */
package com.intellij.bro.webview

import com.sun.jna.Pointer
import com.sun.jna.platform.win32.COM.Unknown
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference

internal class EnvironmentCreatedCallback(
  private val callbackFailure: AtomicReference<RuntimeException?>,
  private val session: WindowsExternalWebViewSession,
  private val completionLatch: CountDownLatch,
) : StdCallEnvironmentInvoke {
  override fun invoke(thisPtr: Pointer?, errorCode: Int, environment: Pointer?): Int {
    try {
      // A success HRESULT that comes with a null environment still counts as a failure.
      if (errorCode == WebView2Contract.S_OK && environment != null) {
        session.environmentPtr = environment
        // AddRef gives the stored pointer its own COM reference, so it stays valid after this
        // callback returns.
        Unknown(environment).AddRef()
      } else {
        callbackFailure.set(
          ExternalWebViewStartupException(
            reason = ExternalWebViewUnavailableReason.BACKEND_RUNTIME_UNAVAILABLE,
            message = "WebView2 environment creation callback failed " +
              "(callbackHr=${WebView2ControllerCreation.formatHResult(errorCode)}, environmentPresent=${environment != null}).",
          ),
        )
      }
    } catch (failure: Throwable) {
      callbackFailure.set(
        ExternalWebViewStartupException(
          reason = ExternalWebViewUnavailableReason.BACKEND_RUNTIME_UNAVAILABLE,
          message = "WebView2 environment creation callback crashed.",
          cause = failure,
        ),
      )
      LOG.warn("WebView2 environment creation callback failed.", failure)
    } finally {
      completionLatch.countDown()
    }
    return errorCode
  }
}
