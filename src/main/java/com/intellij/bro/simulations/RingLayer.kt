/*
 * Wraps a list of 2D offset points as a single layer.
 */
package com.intellij.bro.simulations

import androidx.compose.ui.geometry.Offset

internal class RingLayer(val pts: List<Offset>)
