/*
 * Three donut types; only their names and declaration order are defined here.
 */
package com.intellij.bro.simulations

enum class DonutType {
  PINK_FROSTED,

  CHOCOLATE,

  SUGAR_GLAZED,
}
