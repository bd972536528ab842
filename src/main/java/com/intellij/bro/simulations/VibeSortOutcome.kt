/*
 * A two-valued result, either SUCCESS or FAILURE, with no further data.
 */
package com.intellij.bro.simulations

internal enum class VibeSortOutcome {
  SUCCESS,
  FAILURE
}
