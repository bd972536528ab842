/*
 * Mutable position and velocity of one debris piece, with age starting at zero.
 */
package com.intellij.bro.simulations

internal class Debris(var x: Float, var y: Float, var vx: Float, var vy: Float, var age: Float = 0f)
