/*
 * Immutable record of one proposed step for a Leg: target anchor or point, urgency, step length,
 * group and wave rank.
 */
package com.intellij.bro.simulations

internal data class LegStepCandidate(
  val leg: Leg,
  val targetAnchor: LegAnchor?,
  val targetX: Float,
  val targetY: Float,
  val urgency: Float,
  val stepLength: Float,
  val group: Int,
  val waveRank: Int,
)
