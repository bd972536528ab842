package com.intellij.bro.simulations

/** How a destroyed ring animates away. */
enum class DyingRingAnimation {

  /** Ring falls away. */
  FALL,

  /** Ring shatters. */
  SHATTER,
}
