/*
 * Exposes, through JNA, the user32 window functions needed to create, place, show and destroy a
 * native host window for WebView2.
 */
package com.intellij.bro.webview

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

internal interface WebView2WindowHostLib : StdCallLibrary {
  fun CreateWindowExW(
    dwExStyle: Int,
    lpClassName: WString,
    lpWindowName: WString?,
    dwStyle: Int,
    x: Int,
    y: Int,
    nWidth: Int,
    nHeight: Int,
    hWndParent: Pointer?,
    hMenu: Pointer?,
    hInstance: Pointer?,
    lpParam: Pointer?,
  ): Pointer?

  fun DestroyWindow(hWnd: Pointer?): Boolean

  fun MoveWindow(hWnd: Pointer?, x: Int, y: Int, nWidth: Int, nHeight: Int, repaint: Boolean): Boolean

  fun ShowWindow(hWnd: Pointer?, nCmdShow: Int): Boolean

  /**
   * Fills the passed RECT in place with client-area coordinates.
   */
  fun GetClientRect(hWnd: Pointer?, rect: WinDef.RECT): Boolean

  companion object {
    /**
     * Loaded once, when the companion is first touched. On a system without user32, that first
     * access fails.
     */
    val INSTANCE: WebView2WindowHostLib =
      Native.load("user32", WebView2WindowHostLib::class.java, W32APIOptions.UNICODE_OPTIONS)
  }
}
