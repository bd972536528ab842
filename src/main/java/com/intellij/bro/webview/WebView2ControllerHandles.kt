/*
 * Pairs the controller and web view COM pointers into one value.
 */
package com.intellij.bro.webview

import com.sun.jna.Pointer

data class WebView2ControllerHandles(val controller: Pointer, val webView: Pointer)
