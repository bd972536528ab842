package com.intellij.bro.webview

import com.sun.jna.Structure
import kotlin.jvm.JvmField

/**
 * JNA maps fields in this order to native memory; reordering breaks the layout.
 */
@Structure.FieldOrder("x", "y", "width", "height")
open class CGRect(
  @JvmField var x: Double = 0.0,
  @JvmField var y: Double = 0.0,
  @JvmField var width: Double = 0.0,
  @JvmField var height: Double = 0.0,
) : Structure() {
  /**
   * Use where native code takes the rectangle by value.
   */
  class ByValue(
    x: Double = 0.0,
    y: Double = 0.0,
    width: Double = 0.0,
    height: Double = 0.0,
  ) : CGRect(x, y, width, height), Structure.ByValue
}
