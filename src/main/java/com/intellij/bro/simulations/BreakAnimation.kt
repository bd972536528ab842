/*
 * Three break animation styles: shatter, explosion ring, particle burst.
 */
package com.intellij.bro.simulations

internal enum class BreakAnimation { SHATTER, EXPLOSION_RING, PARTICLE_BURST }
