/*
 * Holds two screen-space endpoints that can be reassigned in place.
 */
package com.intellij.bro.simulations

import androidx.compose.ui.geometry.Offset

internal class Strand(var p0: Offset, var p1: Offset)
