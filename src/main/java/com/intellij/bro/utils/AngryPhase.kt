/*
 * Lists the four angry-animation phases; ORDER returns them in declaration order.
 */
package com.intellij.bro.utils

import kotlin.enums.EnumEntries

internal enum class AngryPhase {
  WIND_UP, SHAKE, RETURN, RECOVER;

  companion object {
    val ORDER: EnumEntries<AngryPhase> = entries
  }
}
