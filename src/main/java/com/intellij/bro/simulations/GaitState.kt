/*
 * Two mutable counters and a float timer, all starting at zero by default.
 */
package com.intellij.bro.simulations

internal class GaitState(
  var nextGroup: Int = 0,
  var nextWaveIndex: Int = 0,
  var waveTimer: Float = 0f,
)
