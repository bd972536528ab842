/*
 * STATUS diagnostics show as loading overlays and get cleared; ERROR ones stay.
 */
package com.intellij.bro.utils.video

enum class ShortVideoWebSurfaceDiagnosticPresentation {
  STATUS,
  ERROR,
}
