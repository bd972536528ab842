package com.intellij.bro.webview

/** Result codes of the WebView2 COM contract. */
internal object WebView2Contract {
  const val S_OK = 0
}
