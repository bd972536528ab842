/*
 * Placement of a web view; screenBounds defaults to a copy of bounds, handles to null, scale to
 * 1.0.
 */
package com.intellij.bro.webview

import java.awt.Rectangle

data class ExternalWebViewPlacement(
  val bounds: Rectangle,
  val screenBounds: Rectangle = Rectangle(bounds),
  val parentWindowHandle: Long? = null,
  val hostViewHandle: Long? = null,
  val contentScale: Double = 1.0,
)
