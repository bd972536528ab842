/*
 * Tracks a round number and a mutable age against a fixed lifetime, defaulting to 1.4.
 */
package com.intellij.bro.simulations

internal class RoundFlash(
    val roundNum: Int,
    var age: Float = 0f,
    val lifetime: Float = 1.4f,
)
