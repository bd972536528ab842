/*
 * Pairs a fixed ring index with a gap angle and angular speed that can change.
 */
package com.intellij.bro.simulations

internal data class Ring(
    val index: Int,
    var gapAngle: Float,
    var angularSpeed: Float,
)
