/*
 * The two motion phases a Leg's phase field can hold; a new Leg starts in STANCE.
 */
package com.intellij.bro.simulations

internal enum class LegMotionPhase { STANCE, SWING }
