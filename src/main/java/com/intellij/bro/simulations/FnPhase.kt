package com.intellij.bro.simulations

/**
 * The phases of a Fruit Slicing round.
 */
internal enum class FnPhase {
  PLAYING,
  WIN,
  LOSE,
}
