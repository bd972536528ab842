/*
 * Turns a host component's screen position and size into an ExternalWebViewPlacement, with bounds
 * both on screen and relative to the window's content area.
 */
package com.intellij.bro.webview

import java.awt.Dimension
import java.awt.Insets
import java.awt.Point
import java.awt.Rectangle

object EmbeddedExternalWebViewPlacementCalculator {
  fun calculate(
    hostLocationOnScreen: Point,
    composeSize: Dimension,
    windowLocationOnScreen: Point,
    windowInsets: Insets,
    parentWindowHandle: Long?,
    hostViewHandle: Long?,
    contentScale: Double,
  ): ExternalWebViewPlacement? {
    // An empty or negative size gives null instead of a placement.
    if (composeSize.width <= 0 || composeSize.height <= 0) {
      return null
    }

    val screenBounds = Rectangle(hostLocationOnScreen.x, hostLocationOnScreen.y, composeSize.width, composeSize.height)
    // Bounds relative to the window's content area
    val bounds = Rectangle(screenBounds)
    // Example: a host at (300, 200), a window at (100, 50) and insets left 8, top 30 give a
    // relative origin of (192, 120), with the size unchanged.
    bounds.translate(-windowLocationOnScreen.x - windowInsets.left, -windowLocationOnScreen.y - windowInsets.top)
    return ExternalWebViewPlacement(
      bounds = bounds,
      screenBounds = screenBounds,
      parentWindowHandle = parentWindowHandle,
      hostViewHandle = hostViewHandle,
      contentScale = contentScale,
    )
  }
}
