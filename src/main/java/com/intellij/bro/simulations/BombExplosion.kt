/*
 * Explosion at cx, cy owning its debris, with default 0.9 lifetime.
 */
package com.intellij.bro.simulations

internal class BombExplosion(
  val cx: Float, val cy: Float,
  var age: Float = 0f,
  val lifetime: Float = 0.9f,
  val debris: List<BombDebris>,
)
