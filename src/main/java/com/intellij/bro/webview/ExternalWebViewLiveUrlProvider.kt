/*
 * Lambda-implementable interface that captures the current page URL, possibly null.
 */
package com.intellij.bro.webview

fun interface ExternalWebViewLiveUrlProvider {
  fun captureCurrentPageUrl(): String?
}
