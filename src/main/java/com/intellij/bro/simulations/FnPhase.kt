package com.intellij.bro.simulations

/**
 * Private top-level enum, so only code in this file can use it.
 */
private enum class FnPhase {
  PLAYING,
  WIN,
  LOSE,
}
