/*
 * A rectangle variant that JNA passes by value instead of by pointer.
 */
package com.intellij.bro.webview

import com.sun.jna.Structure

internal class WinRectByValue(
  left: Int = 0,
  top: Int = 0,
  right: Int = 0,
  bottom: Int = 0,
) : WinRectStruct(left, top, right, bottom), Structure.ByValue
