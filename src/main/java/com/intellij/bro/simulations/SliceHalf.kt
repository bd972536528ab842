/*
 * Holds one half of a sliced fruit. Position, velocity, age and rotation are mutable per-instance
 * state, and gravity, spin, look and lifetime stay fixed.
 */
package com.intellij.bro.simulations

import androidx.compose.ui.graphics.Color

internal class SliceHalf(
    var x: Float,
    var y: Float,
    var vx: Float,
    var vy: Float,
    val gravity: Float,
    val sweepAngle: Float,
    val skinColor: Color,
    val startAngle: Float,
    val radius: Float,
    val pulp: PulpTexture,
    var age: Float = 0f,
    val lifetime: Float = 1.33f,
    var rotation: Float,
    val spinSpeed: Float,
)
