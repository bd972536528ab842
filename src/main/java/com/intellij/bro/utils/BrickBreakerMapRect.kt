package com.intellij.bro.utils

/** A rectangle on the canvas, in pixels, from its top-left corner. */
data class BrickBreakerMapRect(val x: Float, val y: Float, val width: Float, val height: Float)
