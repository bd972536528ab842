package com.intellij.bro.simulations

/**
 * The five phases of a Brick Breaker round.
 */
internal enum class GamePhase {
  PLAYING,
  LEVEL_CLEAR,
  GAME_OVER,
  CLEARED,
  TIME_UP,
}
