package com.intellij.bro.webview

import com.sun.jna.FunctionMapper
import com.sun.jna.Library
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

/**
 * Load options of the bindings that return a CGRect. On x86_64 the 32-byte struct comes back through a hidden
 * pointer that only objc_msgSend_stret expects; on arm64 objc_msgSend returns it in registers.
 */
internal val CG_RECT_RETURN_OPTIONS: Map<String, Any> = mapOf(
  Library.OPTION_FUNCTION_MAPPER to FunctionMapper { _, method ->
    if (System.getProperty("os.arch") in setOf("x86_64", "amd64")) "${method.name}_stret" else method.name
  },
)
