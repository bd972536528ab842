/*
 * Mutable position, velocity and rotation of one object; fruitDef is nullable, and only alive
 * defaults to true.
 */
package com.intellij.bro.simulations

internal class GameObj(
  var x: Float,
  var y: Float,
  var vx: Float,
  var vy: Float,
  var rotation: Float,
  val spinSpeed: Float,
  val isBomb: Boolean,
  val fruitDef: FruitDef?,
  val gravity: Float,
  val radius: Float,
  var alive: Boolean = true,
  var sliced: Boolean = false,
  var missed: Boolean = false,
)
