/*
 * Handles the completion of WebView2's AddScriptToExecuteOnDocumentCreated. A failing HRESULT or a
 * crash is stored in callbackFailure, and a success stores the returned script id in scriptIdRef.
 * onCompleted then runs on every path, so the waiting side can read whichever reference was set.
 */
package com.intellij.bro.webview

import com.intellij.bro.isBroPerfStatsEnabled
import com.sun.jna.Pointer
import java.util.concurrent.atomic.AtomicReference

internal class AddScriptCompletedCallback(
  private val callbackFailure: AtomicReference<RuntimeException>,
  private val scriptIdRef: AtomicReference<String?>,
  private val onCompleted: () -> Unit,
) : StdCallAddScriptCompletedInvoke {
  override fun invoke(thisPtr: Pointer?, errorCode: Int, id: Pointer?): Int {
    try {
      if (errorCode != WebView2Contract.S_OK) {
        callbackFailure.set(
          IllegalStateException(
            "WebView2 AddScriptToExecuteOnDocumentCreated callback failed " +
              "(callbackHr=${WebView2ControllerCreation.formatHResult(errorCode)}).",
          ),
        )
        // The early return still passes through finally, so onCompleted fires for failures as
        // well.
        return errorCode
      }
      // The id is read as a UTF-16 string from offset 0, and a null id pointer stores null.
      val scriptId = id?.getWideString(0)
      scriptIdRef.set(scriptId)
      if (isBroPerfStatsEnabled()) {
        if (scriptId.isNullOrBlank()) {
          LOG.info("Installed TikTok document-start script into WebView2.")
        } else {
          LOG.info("Installed TikTok document-start script into WebView2 with id=$scriptId.")
        }
      }
    } catch (failure: Throwable) {
      callbackFailure.set(
        IllegalStateException("WebView2 AddScriptToExecuteOnDocumentCreated callback crashed.", failure),
      )
      perfWarn("WebView2 document-start script callback failed.", failure)
    } finally {
      onCompleted()
    }
    return errorCode
  }
}
