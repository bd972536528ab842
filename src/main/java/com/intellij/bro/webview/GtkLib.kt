/*
 * Binds the GTK 3 calls that initialise GTK and that create, size, fill, realise, show, hide and
 * destroy a window and its widgets.
 */
package com.intellij.bro.webview

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer

/** JNA bindings to GTK 3. */
internal interface GtkLib : Library {
    /**
     * Returns nonzero when GTK could initialise; null argc and argv pass no command-line
     * arguments.
     */
    fun gtk_init_check(argc: Pointer?, argv: Pointer?): Int
    fun gtk_window_new(type: Int): Pointer?
    fun gtk_window_set_decorated(window: Pointer, setting: Int)
    fun gtk_window_resize(window: Pointer, width: Int, height: Int)
    fun gtk_container_add(container: Pointer, widget: Pointer)
    fun gtk_widget_realize(widget: Pointer)
    /**
     * Returns null until the widget is realised, so gtk_widget_realize comes first.
     */
    fun gtk_widget_get_window(widget: Pointer): Pointer?
    fun gtk_widget_show_all(widget: Pointer)
    fun gtk_widget_hide(widget: Pointer)
    fun gtk_widget_destroy(widget: Pointer)

    companion object {
        val INSTANCE: GtkLib by lazy { Native.load("gtk-3", GtkLib::class.java) }
    }
}
