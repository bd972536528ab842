/*
 * Lambda-implementable interface reporting whether web view content is ready.
 */
package com.intellij.bro.webview

fun interface ExternalWebViewReadinessProbe {
  fun isContentReady(): Boolean
}
