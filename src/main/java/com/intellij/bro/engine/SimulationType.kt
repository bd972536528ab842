package com.intellij.bro.engine

import com.intellij.bro.BroBundle

/**
 * Defines the different types of visual simulations available in the IDE animator.
 */
enum class SimulationType {
  /**
   * Entry names form the bundle keys and the stored module keys, so renaming one loses both.
   */
  BALL_BOUNCING,
  SORTING_ALGORITHM_VISUALIZATION,
  BRICK_BREAKER,
  FRUIT_NINJA_STYLE_SLICING,
  LAVA_LAMP_LIQUID,
  SPIDER_AND_FLY,
  WHITE_NOISE,
  DONUT,
  SNAKE,
  SHORT_VIDEO_FEED;

  /**
   * Returns the localized display name of the simulation type.
   */
  val displayName: String get() = BroBundle.message("simulation.type.$name")
}
