/*
 * The six kinds a PowerUp can be created with.
 */
package com.intellij.bro.simulations

internal enum class PowerUpKind { BALL_BIG, BALL_SMALL, MULTI_BALL_1, MULTI_BALL_2, MULTI_BALL_3, FRAGILE_BREAK }
