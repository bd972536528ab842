/*
 * Holds one angry-pose frame: world-space palm and foot positions plus an arc direction for each
 * limb.
 */
package com.intellij.bro.utils

import androidx.compose.ui.geometry.Offset

internal data class AngryPose(
  val leftPalmWorldPos: Offset,
  val rightPalmWorldPos: Offset,
  val leftFootWorldPos: Offset,
  val rightFootWorldPos: Offset,
  val leftArmArcDir: Float,
  val rightArmArcDir: Float,
  val leftLegArcDir: Float,
  val rightLegArcDir: Float,
)
