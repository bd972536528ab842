/*
 * Immutable texture data: fiber angles plus cell and seed lists, each entry a triple of floats.
 */
package com.intellij.bro.simulations

internal class PulpTexture(
  val fiberAngles: List<Float>,
  val cells: List<Triple<Float, Float, Float>>,
  val seeds: List<Triple<Float, Float, Float>>,
)
