/*
 * Pairs an integer id with a float height as an immutable value.
 */
package com.intellij.bro.simulations

internal data class VibeItem(val id: Int, val height: Float)
