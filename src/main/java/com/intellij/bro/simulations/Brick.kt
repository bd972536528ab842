/*
 * Holds one brick's mutable state; only cell, kind and col lack defaults, and health defaults to
 * one of one.
 */
package com.intellij.bro.simulations

import com.intellij.bro.utils.MapCell

internal class Brick(
  val cell: MapCell,
  var kind: BrickKind,
  val col: Int,
  var currentHealth: Int = 1,
  val maxHealth: Int = 1,
  var flashTimer: Float = 0f,
  var destroyed: Boolean = false,
  var breakSeed: Int = 0,
  var shellFlashTimer: Float = 0f,
  var shellBreakSeed: Int = 0,
)
