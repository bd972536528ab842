package com.intellij.bro.utils

import androidx.compose.ui.geometry.Offset

/**
 * Resolved world-space positions for the two palm anchors.
 */
internal data class ArmTargets(
  val leftPalmWorldPos: Offset,
  val rightPalmWorldPos: Offset,
)
