/*
 * JNA mapping of a Win32 rectangle, where FieldOrder fixes the native layout as left, top, right,
 * bottom.
 */
package com.intellij.bro.webview

import com.sun.jna.Structure
import kotlin.jvm.JvmField

@Structure.FieldOrder("left", "top", "right", "bottom")
internal open class WinRectStruct(
  @JvmField var left: Int = 0,
  @JvmField var top: Int = 0,
  @JvmField var right: Int = 0,
  @JvmField var bottom: Int = 0,
) : Structure()
