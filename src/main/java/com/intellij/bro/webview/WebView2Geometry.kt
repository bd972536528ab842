/*
 * Converts an AWT rectangle into WebView2ControllerBounds edge coordinates, either at its own
 * position or anchored at the origin.
 */
package com.intellij.bro.webview

import java.awt.Rectangle

object WebView2Geometry {

  fun containerBounds(bounds: Rectangle): WebView2ControllerBounds =
    WebView2ControllerBounds(
      left = bounds.x,
      top = bounds.y,
      right = bounds.x + bounds.width,
      bottom = bounds.y + bounds.height)

  /**
   * Drops x and y, so a 100x50 rectangle at (30, 40) becomes (0, 0, 100, 50).
   */
  fun controllerBoundsInContainer(bounds: Rectangle): WebView2ControllerBounds =
    WebView2ControllerBounds(left = 0, top = 0, right = bounds.width, bottom = bounds.height)
}
