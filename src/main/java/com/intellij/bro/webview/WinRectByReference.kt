/*
 * A rectangle struct whose coordinates all default to zero.
 */
package com.intellij.bro.webview

internal class WinRectByReference(left: Int = 0, top: Int = 0, right: Int = 0, bottom: Int = 0) :
  WinRectStruct(left, top, right, bottom)
