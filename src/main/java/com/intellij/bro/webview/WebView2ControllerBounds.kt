/*
 * Holds one rectangle's left, top, right and bottom edges as integers.
 */
package com.intellij.bro.webview

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 1)
data class WebView2ControllerBounds(
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
)
