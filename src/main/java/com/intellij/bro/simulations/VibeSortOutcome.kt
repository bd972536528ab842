package com.intellij.bro.simulations

/**
 * Only two outcomes exist, so an exhaustive when needs no else branch.
 */
private enum class VibeSortOutcome {
  SUCCESS,
  FAILURE
}
