/*
 * Names three phases of the ring game: playing, won and lost.
 */
package com.intellij.bro.simulations

internal enum class RingGamePhase {
    PLAYING,
    WIN,
    LOSE,
}
