package com.intellij.bro.simulations

/**
 * A ring that has been destroyed and animates away.
 *
 * @property ringIndex        Snapshot of which ring index was destroyed.
 * @property radius           Snapshot of the ring's outer radius.
 * @property thickness        Snapshot of the ring's band thickness.
 * @property gapAngle         Snapshot of the ring's gap angle.
 * @property alpha            Current opacity.
 * @property fallY            Current Y-offset in pixels.
 * @property breakSeed        Per-ring random seed.
 */
internal data class DyingRing(
  val ringIndex: Int,
  val radius: Float,
  val thickness: Float,
  val gapAngle: Float,
  var alpha: Float,
  var fallY: Float,
  val breakSeed: Int = 0,
)
