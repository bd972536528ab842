package com.intellij.bro.simulations

/**
 * Private to this file; a cycle's last phase is CYCLE_END.
 */
private enum class SpiderPhase {
    IDLE,
    WALKING,
    CHASING,
    CATCHING,
    EATING,
    COOLDOWN,
    CYCLE_END,
}
