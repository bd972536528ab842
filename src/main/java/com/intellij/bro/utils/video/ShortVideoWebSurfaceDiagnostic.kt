/*
 * Immutable text for the browser surface's status; presentation defaults to ERROR.
 */
package com.intellij.bro.utils.video

data class ShortVideoWebSurfaceDiagnostic(
  val summary: String,
  val details: String,
  val presentation: ShortVideoWebSurfaceDiagnosticPresentation = ShortVideoWebSurfaceDiagnosticPresentation.ERROR,
)
