package com.intellij.bro.simulations

/**
 * A single sprinkle, placed by its angles and drawn with its hue, tilt and length.
 */
internal data class SprinkleData(
  val theta: Float,
  val phi: Float,
  val hue: Float,
  val tiltAngle: Float,
  val length: Float
)
