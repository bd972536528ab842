/*
 * Moving blob with a shape morph between presets; init copies the randomly chosen starting preset
 * into morphCoeffs, and fromPreset and toPreset start equal.
 */
package com.intellij.bro.simulations

import kotlin.random.Random

internal class Blob(
  var x: Float, var y: Float,
  var vx: Float, var vy: Float,
  var radius: Float,
  var temperature: Float,
  val phaseX: Float,
) {
  val morphCoeffs    = FloatArray(7)
  var fromPreset     = Random.nextInt(SHAPE_PRESETS.size)
  var toPreset       = fromPreset
  var morphT         = 1f
  var morphSpeed     = 0.4f
  /**
   * Random start value from 1.5 up to just under 5.
   */
  var holdTimer      = 1.5f + Random.nextFloat() * 3.5f
  var glowAlpha      = 0f

  init {
    SHAPE_PRESETS[fromPreset].copyInto(morphCoeffs)
  }
}
