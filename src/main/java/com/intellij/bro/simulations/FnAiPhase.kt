/*
 * Three phases, IDLE, APPROACH and SWIPE, visible only inside this module.
 */
package com.intellij.bro.simulations

internal enum class FnAiPhase { IDLE, APPROACH, SWIPE }
