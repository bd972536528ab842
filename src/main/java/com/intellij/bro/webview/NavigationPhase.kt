package com.intellij.bro.webview

/** Where the current WKWebView navigation stands, as its delegate reports it. */
internal enum class NavigationPhase { IDLE, STARTED, COMMITTED, FINISHED, FAILED }
