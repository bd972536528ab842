package com.intellij.bro.simulations

/**
 * File-private, so these five phases are visible only inside this file.
 */
private enum class GamePhase {
  PLAYING,
  LEVEL_CLEAR,
  GAME_OVER,
  CLEARED,
  TIME_UP,
}
