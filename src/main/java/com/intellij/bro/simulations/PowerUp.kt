/*
 * Pairs a fixed PowerUpKind with a position that can be changed.
 */
package com.intellij.bro.simulations

import androidx.compose.ui.geometry.Offset

internal class PowerUp(
  var pos: Offset,
  val kind: PowerUpKind,
)
