/*
 * Names three diagnostic overlay modes: none, a status chip, or an error card.
 */
package com.intellij.bro.simulations

enum class ShortVideoDiagnosticOverlayMode {
  NONE,
  STATUS_CHIP,
  ERROR_CARD,
}
