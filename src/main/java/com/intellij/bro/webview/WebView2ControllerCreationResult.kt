/*
 * Carries the creation callback's HRESULT, the controller, the CoreWebView2 lookup HRESULT and
 * webView.
 */
package com.intellij.bro.webview

import androidx.compose.runtime.internal.StabilityInferred
import com.sun.jna.Pointer

@StabilityInferred(parameters = 0)
data class WebView2ControllerCreationResult(
    val callbackHr: Int,
    val controller: Pointer?,
    val getCoreWebView2Hr: Int?,
    val webView: Pointer?,
)
