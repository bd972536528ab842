package com.intellij.bro.webview

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer

/** JNA bindings to GDK's X11 backend. */
internal interface GdkX11Lib : Library {
    /** The XID is an unsigned long, a Long on 64-bit Linux. */
    fun gdk_x11_window_get_xid(window: Pointer): Long
    /** Sends GDK's pending X requests and waits until the server has handled them. */
    fun gdk_flush()

    companion object {
        val INSTANCE: GdkX11Lib by lazy { Native.load("gdk-3", GdkX11Lib::class.java) }
    }
}
