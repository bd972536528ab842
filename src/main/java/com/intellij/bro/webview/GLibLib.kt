package com.intellij.bro.webview

import com.sun.jna.Callback
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer

/** JNA bindings to GLib and GObject: main loops, sources and signals. */
internal interface GLibLib : Library {
    fun g_main_context_default(): Pointer?
    fun g_main_context_is_owner(context: Pointer): Int
    fun g_main_loop_new(context: Pointer?, isRunning: Int): Pointer?
    fun g_main_loop_run(loop: Pointer)
    fun g_idle_source_new(): Pointer?
    fun g_source_set_callback(source: Pointer, function: GSourceFunc, data: Pointer?, notify: Pointer?)
    fun g_source_attach(source: Pointer, context: Pointer): Int
    fun g_source_unref(source: Pointer)
    /** The handler is typed Callback, because several callback interfaces are connected. */
    fun g_signal_connect_data(
        instance: Pointer,
        detailedSignal: String,
        handler: Callback,
        data: Pointer?,
        destroyData: Pointer?,
        connectFlags: Int,
    ): Long

    /** Returns 0 (G_SOURCE_REMOVE) to run once. */
    fun interface GSourceFunc : Callback {
        fun invoke(data: Pointer?): Int
    }

    companion object {
        // gobject holds g_signal_connect_data, and the GLib symbols resolve through its dependency on glib.
        val INSTANCE: GLibLib by lazy { Native.load("gobject-2.0", GLibLib::class.java) }
    }
}
