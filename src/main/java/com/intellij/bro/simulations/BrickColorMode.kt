/*
 * Two brick color modes; their declaration order fixes their ordinal values.
 */
package com.intellij.bro.simulations

enum class BrickColorMode {
  HSL,
  GRADIENT,
}
