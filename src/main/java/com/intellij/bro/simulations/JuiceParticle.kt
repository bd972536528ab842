/*
 * Mutable state of one particle: position, velocity, colour, glow and core radii, and age against
 * a lifetime of 0.58 by default.
 */
package com.intellij.bro.simulations

import androidx.compose.ui.graphics.Color

internal class JuiceParticle(
  var x: Float, var y: Float,
  var vx: Float, var vy: Float,
  val color: Color,
  val glowR: Float, val coreR: Float,
  var age: Float = 0f, val lifetime: Float = 0.58f,
)
