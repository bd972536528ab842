package com.intellij.bro.simulations

/**
 * The phases of the spider; a cycle's last phase is CYCLE_END.
 */
internal enum class SpiderPhase {
    IDLE,
    WALKING,
    CHASING,
    CATCHING,
    EATING,
    COOLDOWN,
    CYCLE_END,
}
