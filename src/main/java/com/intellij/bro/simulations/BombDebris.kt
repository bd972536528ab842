package com.intellij.bro.simulations

import androidx.compose.ui.graphics.Color

// ── Particle data for bomb explosion ────────────────────────────────────────

internal class BombDebris(
  var x: Float, var y: Float,
  var vx: Float, var vy: Float,
  val color: Color,
  var age: Float = 0f,
  val lifetime: Float = 0.9f,
)
