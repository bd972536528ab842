/*
 * Binds the GDK 3 calls that return the default display, that display's Wayland connection and a
 * GDK window's Wayland surface.
 */
package com.intellij.bro.webview

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer

/** JNA bindings to GDK's Wayland backend. */
internal interface GdkWaylandLib : Library {
    fun gdk_display_get_default(): Pointer?
    fun gdk_wayland_display_get_wl_display(display: Pointer): Pointer?
    fun gdk_wayland_window_get_wl_surface(window: Pointer): Pointer?

    companion object {
        // The gdk-3 library loads on the first access of INSTANCE.
        val INSTANCE: GdkWaylandLib by lazy { Native.load("gdk-3", GdkWaylandLib::class.java) }
    }
}
