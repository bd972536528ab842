/*
 * Binds a few X11 calls through JNA to reparent, move, resize, map, unmap and flush windows on a
 * display connection.
 */
package com.intellij.bro.webview

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer

/**
 * X11 library interface.
 */
internal interface X11Lib : Library {
  fun XOpenDisplay(displayName: String?): Pointer?
  fun XCloseDisplay(display: Pointer): Int
  fun XReparentWindow(display: Pointer, w: Long, parent: Long, x: Int, y: Int): Int
  fun XMoveResizeWindow(display: Pointer, w: Long, x: Int, y: Int, width: Int, height: Int): Int
  fun XMapWindow(display: Pointer, w: Long): Int
  fun XUnmapWindow(display: Pointer, w: Long): Int
  fun XFlush(display: Pointer): Int

  companion object {
    /**
     * The native library loads on first access to INSTANCE, not when the interface is referenced.
     */
    val INSTANCE: X11Lib by lazy { Native.load("X11", X11Lib::class.java) }
  }
}
