package com.intellij.bro.webview

import com.sun.jna.NativeLibrary
import com.sun.jna.Pointer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Callbacks queued on a GTK context, held until they have run, because GLib keeps their native pointers. */
private val pendingGtkCallbacks = ConcurrentHashMap.newKeySet<GLibLib.GSourceFunc>()

/**
 * Runs [block] on the thread that iterates [context] and waits for it; inline when the current thread
 * owns the context. An exception thrown by the block is rethrown to the caller.
 */
internal fun dispatchOnGtkThread(context: Pointer, block: () -> Unit) {
    val glib = GLibLib.INSTANCE
    if (glib.g_main_context_is_owner(context) != 0) {
        block()
        return
    }
    val done = CountDownLatch(1)
    var failure: Throwable? = null
    val callback = object : GLibLib.GSourceFunc {
        override fun invoke(data: Pointer?): Int {
            try {
                block()
            } catch (t: Throwable) {
                failure = t
            } finally {
                pendingGtkCallbacks.remove(this)
                done.countDown()
            }
            return 0
        }
    }
    pendingGtkCallbacks += callback
    val source = glib.g_idle_source_new() ?: error("g_idle_source_new() returned null")
    glib.g_source_set_callback(source, callback, null, null)
    glib.g_source_attach(source, context)
    glib.g_source_unref(source)
    if (!done.await(10, TimeUnit.SECONDS)) error("The GTK thread did not run the task within 10 seconds")
    failure?.let { throw it }
}

/** Registry listeners, held because the registry keeps their native pointers. */
private val registryListeners = mutableListOf<WlRegistryListener>()

/** Binds the compositor's wl_subcompositor global through the display's registry. */
internal fun enumerateWlSubcompositor(display: Pointer): Pointer? {
    val wayland = WaylandClientLib.INSTANCE
    val registry = wayland.wl_display_get_registry(display) ?: return null
    val subcompositorInterface = NativeLibrary.getInstance("wayland-client").getGlobalVariableAddress("wl_subcompositor_interface")
    var subcompositor: Pointer? = null
    val listener = WlRegistryListener().apply {
        global = object : WlRegistryListener.GlobalCallback {
            override fun invoke(data: Pointer?, registry: Pointer, name: Int, iface: String, version: Int) {
                if (iface == "wl_subcompositor") subcompositor = wayland.wl_registry_bind(registry, name, subcompositorInterface, 1)
            }
        }
        global_remove = object : WlRegistryListener.GlobalRemoveCallback {
            override fun invoke(data: Pointer?, registry: Pointer, name: Int) = Unit
        }
    }
    registryListeners += listener
    wayland.wl_registry_add_listener(registry, listener, null)
    // The roundtrip delivers the registry's globals to the listener.
    wayland.wl_display_roundtrip(display)
    return subcompositor
}
