/*
 * Names six dance phases: each side, left then right, moves out, holds, then returns.
 */
package com.intellij.bro.utils

private enum class DancePhase {
    MOVE_TO_LEFT,
    HOLD_LEFT,
    RETURN_FROM_LEFT,
    MOVE_TO_RIGHT,
    HOLD_RIGHT,
    RETURN_FROM_RIGHT
}
