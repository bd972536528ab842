package com.intellij.bro.simulations

/** A single leg with its rest pose and stepping state. */
internal class Leg(
  val legIdx:      Int,
  val restAngleDeg: Float,
  val restDist:    Float,
  val femurLen:    Float = 42f,
  val tibiaLen:    Float = 48f,
) {
  // Foot anchor position.
  var anchorX = 0f
  var anchorY = 0f

  /**
   * Each leg starts in STANCE with zero phase time and zero cooldown.
   */
  var phase       = LegMotionPhase.STANCE
  var phaseTime   = 0f
  var swingStartX = 0f
  var swingStartY = 0f
  var swingEndX   = 0f
  var swingEndY   = 0f
  var stepCooldown = 0f

  // Stance and swing state.
  var plantedAnchor: LegAnchor? = null
  /**
   * Both anchors start null, so a leg can exist with no anchor assigned.
   */
  var swingTargetAnchor: LegAnchor? = null
  var swingHeight = 0f
  var swingOutX = 0f
  var swingOutY = 0f
  var stanceMinForward = 0f
  var stanceMaxForward = 0f
  var landingForward = 0f
  var landingLateral = 0f
}
