package com.intellij.bro.webview

import com.intellij.openapi.diagnostic.Logger

/**
 * Shared by the whole package, logging under the controller's category.
 */
internal val LOG = Logger.getInstance(ExternalWebViewController::class.java)
