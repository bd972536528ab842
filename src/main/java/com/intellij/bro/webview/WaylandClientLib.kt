/*
 * Declares JNA bindings to libwayland-client for fetching the registry, binding globals, creating,
 * positioning and destroying a desynchronized subsurface, and flushing the display. The library
 * loads once, on first access to INSTANCE, so a missing library makes that access throw
 * UnsatisfiedLinkError.
 */
package com.intellij.bro.webview

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer

/** JNA interface to the raw Wayland client library used for subsurface management on Linux. */
internal interface WaylandClientLib : Library {
    fun wl_display_get_registry(display: Pointer): Pointer?
    fun wl_registry_add_listener(registry: Pointer, listener: WlRegistryListener, data: Pointer?): Int
    fun wl_display_roundtrip(display: Pointer): Int
    fun wl_registry_bind(registry: Pointer, name: Int, iface: Pointer, version: Int): Pointer?
    fun wl_subcompositor_get_subsurface(subcomp: Pointer, surface: Pointer, parent: Pointer): Pointer?
    fun wl_subsurface_set_position(subsurface: Pointer, x: Int, y: Int)
    fun wl_subsurface_set_desync(subsurface: Pointer)
    fun wl_subsurface_destroy(subsurface: Pointer)
    fun wl_display_flush(display: Pointer): Int

    companion object {
        val INSTANCE: WaylandClientLib by lazy {
            Native.load("wayland-client", WaylandClientLib::class.java)
        }
    }
}
