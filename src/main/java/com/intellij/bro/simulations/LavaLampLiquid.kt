package com.intellij.bro.simulations

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal suspend fun isValidSize(size: Pair<Float, Float>): Boolean {
  val (width, height) = size
  // Both dimensions must be strictly positive, so zero or negative width or height fails.
  return width > 0f && height > 0f
}

internal suspend fun disableShaderRendererOnFallback(
  shaderFallbackTriggered: MutableState<Boolean>,
  gridStep: MutableFloatState,
  currentOnShaderUnavailable: State<() -> Unit>,
) {
  // Passes the same three state holders through to disableShaderRenderer unchanged.
  disableShaderRenderer(
    shaderFallbackTriggered = shaderFallbackTriggered,
    gridStep = gridStep,
    currentOnShaderUnavailable = currentOnShaderUnavailable,
  )
}
