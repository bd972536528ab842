/*
 * Turns the outcome of the WebView2 controller creation callback into usable handles or an error.
 * requireCompleted first runs the optional cleanup for a partial controller, then returns both
 * pointers or throws IllegalStateException. The exception message is built by describe, which
 * formats each HRESULT via formatHResult.
 */
package com.intellij.bro.webview

import androidx.compose.runtime.internal.StabilityInferred

/**
 * Ensures a completed WebView2 controller handshake yields both the controller and its CoreWebView2.
 */
@StabilityInferred(parameters = 1)
object WebView2ControllerCreation {
    /**
     * @param cleanupPartialController invoked when the handshake leaves a controller in an
     *   unusable state.
     */
    fun requireCompleted(
        result: WebView2ControllerCreationResult,
        cleanupPartialController: (() -> Unit)? = null,
    ): WebView2ControllerHandles {
        val callbackSucceeded = result.callbackHr == WebView2Contract.S_OK
        // Partial means a controller exists but the callback failed, the CoreWebView2 lookup was
        // not run (null) or failed, or no webView came back; e.g. callbackHr=S_OK with
        // getCoreWebView2Hr=null counts.
        val hasPartialController = result.controller != null &&
            (!callbackSucceeded ||
                result.getCoreWebView2Hr == null ||
                result.getCoreWebView2Hr != WebView2Contract.S_OK ||
                result.webView == null)
        if (hasPartialController) {
            cleanupPartialController?.invoke()
        }

        // Separates a successful callback lacking a usable CoreWebView2 from outright failure,
        // only for the message.
        if (callbackSucceeded && result.controller != null) {
            if (result.getCoreWebView2Hr == WebView2Contract.S_OK && result.webView != null) {
                return WebView2ControllerHandles(controller = result.controller, webView = result.webView)
            }
            error(
                "WebView2 controller callback completed but did not yield a usable CoreWebView2 " +
                    "(${describe(result)}).",
            )
        }

        error(
            "WebView2 controller creation failed (${describe(result)}).",
        )
    }

    internal fun describe(result: WebView2ControllerCreationResult): String {
        val coreWebView2Result = result.getCoreWebView2Hr?.let { formatHResult(it) } ?: "not-called"
        return buildString {
            append("callbackHr=")
            append(formatHResult(result.callbackHr))
            append(", controllerPresent=")
            append(result.controller != null)
            append(", getCoreWebView2Hr=")
            append(coreWebView2Result)
            append(", webViewPresent=")
            append(result.webView != null)
        }
    }

    /**
     * Integer.toHexString treats the value as unsigned, so -1 prints as 0xffffffff.
     */
    internal fun formatHResult(hr: Int): String = "0x${Integer.toHexString(hr)}"
}
