/*
 * Functional interface, implementable by a lambda, returning a current URL or null.
 */
package com.intellij.bro.webview

fun interface ExternalWebViewCurrentUrlProvider {
  fun currentUrl(): String?
}
