/*
 * Pairs an emoji string with a juice Color; data class equality compares both.
 */
package com.intellij.bro.simulations

import androidx.compose.ui.graphics.Color

internal data class FruitDef(val emoji: String, val juiceColor: Color)
