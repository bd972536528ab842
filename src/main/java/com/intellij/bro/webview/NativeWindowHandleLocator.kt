package com.intellij.bro.webview

import com.intellij.openapi.diagnostic.Logger
import com.sun.jna.Native
import com.sun.jna.Pointer
import java.awt.Component

/**
 * Extracts the native window/view handle backing a Swing component.
 *
 * Two strategies cooperate:
 * 1. **AWT peer reflection** (tried first): walks from the AWT component to its peer
 *    and reads a native handle through one of the known accessor methods
 *    (`getHWnd`, `getNSWindowPtr`, `getWindow`, `getWlSurface`, `wlSurface`).
 * 2. **JNA `Native.getComponentPointer`** (fallback): obtains the `NSView` pointer,
 *    then calls `[nsView window]` via the Objective-C runtime to get the native `NSWindow`.
 */
internal object NativeWindowHandleLocator {
    private val LOG = Logger.getInstance("com.intellij.bro.webview.NativeWindowHandleLocator")

    /**
     * Resolves the native window handle for [component], first through its AWT peer
     * and, if that yields nothing, through JNA and `[nsView window]`.
     *
     * Returns null when [component] is not displayable or no strategy produces a handle.
     */
    fun componentHandle(component: Component): Long? {
        if (!component.isDisplayable) return null
        // Each lookup yields null on failure, so the next one is tried; the first non-null peer is
        // used even if it exposes no handle.
        val peer = peerViaAccessor(component) ?: peerViaComponentMethod(component) ?: peerViaField(component)
        val peerHandle = peer?.let { invokeWindowHandle(it) }
        if (peerHandle != null) return peerHandle
        return handleViaJNA(component)
    }

    /**
     * Returns the `NSView` pointer (not the `NSWindow`) for [component] via JNA,
     * or null when it is unavailable or zero.
     */
    fun viewHandle(component: Component): Long? {
        if (!component.isDisplayable) return null
        return try {
            Native.getComponentPointer(component)?.let { Pointer.nativeValue(it) }
                ?.takeIf { it != 0L }
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Calls `Native.getComponentPointer` to get the `NSView` pointer, then
     * `[nsView window]` to reach the `NSWindow` without any assumption about
     * peer availability.
     */
    private fun handleViaJNA(component: Component): Long? = runCatching {
        // runCatching is inline, so this `return null` leaves handleViaJNA itself, and any
        // exception thrown in the block also ends as null.
        val nsViewPtr = Native.getComponentPointer(component) ?: return null
        val nsViewAddr = Pointer.nativeValue(nsViewPtr)
        if (nsViewAddr == 0L) return null

        val rt = ObjCRuntime.INSTANCE
        val sel = rt.sel_registerName("window")
        val nsWindowPtr = rt.objc_msgSend(nsViewPtr, sel)
        // A null pointer and a zero address are both treated as no window.
        if (nsWindowPtr == null || Pointer.nativeValue(nsWindowPtr) == 0L) {
            LOG.warn("handleViaJNA: [nsView window] returned null for view $nsViewPtr")
            return null
        }
        val nsWindowAddr = Pointer.nativeValue(nsWindowPtr)

        LOG.info("handleViaJNA: resolved NSWindow handle 0x${nsWindowAddr.toString(16)} from NSView $nsViewPtr")
        nsWindowAddr
    }.getOrNull()

    /**
     * Resolved once; if the class is absent, the accessor path always returns null.
     */
    private val awtAccessorClass by lazy { runCatching { Class.forName("sun.awt.AWTAccessor") }.getOrNull() }

    /** Reads the component's peer through `AWTAccessor.getComponentAccessor().getPeer(component)`. */
    private fun peerViaAccessor(component: Component): Any? {
        val accessor = awtAccessorClass ?: return null
        val componentAccessor = runCatching { accessor.getMethod("getComponentAccessor").invoke(null) }.getOrNull() ?: return null
        // Public methods are searched first; declared methods are the fallback and are made
        // accessible.
        val getPeer = componentAccessor.javaClass.methods.firstOrNull {
            it.name == "getPeer" && it.parameterCount == 1 && Component::class.java.isAssignableFrom(it.parameterTypes[0])
        } ?: componentAccessor.javaClass.declaredMethods.firstOrNull {
            it.name == "getPeer" && it.parameterCount == 1 && Component::class.java.isAssignableFrom(it.parameterTypes[0])
        }?.also { runCatching { it.isAccessible = true } } ?: return null

        return runCatching { getPeer.invoke(componentAccessor, component) }.getOrNull()
    }

    private fun peerViaComponentMethod(component: Component): Any? {
        // The search starts at the runtime class and walks superclasses, taking the first declared
        // no-argument getPeer.
        val getPeer = sequenceOf(component.javaClass)
            .plus(generateSequence(component.javaClass.superclass) { it.superclass })
            .mapNotNull { it.declaredMethods.firstOrNull { m -> m.name == "getPeer" && m.parameterCount == 0 } }
            .firstOrNull() ?: return null
        // A failed setAccessible is ignored; the later invoke then fails and gives null.
        runCatching { getPeer.isAccessible = true }
        return runCatching { getPeer.invoke(component) }.getOrNull()
    }

    private fun peerViaField(component: Component): Any? {
        val peerField = generateSequence<Class<*>>(component.javaClass) { it.superclass }
            .mapNotNull { runCatching { it.getDeclaredField("peer") }.getOrNull() }
            .firstOrNull() ?: return null
        runCatching { peerField.isAccessible = true }
        return runCatching { peerField.get(component) }.getOrNull()
    }

    /** Handle accessor names tried on a peer, in this order. */
    private val HANDLE_METHOD_NAMES = listOf("getHWnd", "getNSWindowPtr", "getWindow", "getWlSurface", "wlSurface")

    private fun invokeWindowHandle(peer: Any): Long? {
        for (name in HANDLE_METHOD_NAMES) {
            // The first accessor that gives a non-zero handle wins, so the order of
            // HANDLE_METHOD_NAMES decides the result.
            val handle = tryInvokeHandleMethod(peer, name) ?: continue
            return handle
        }
        return null
    }

    private fun tryInvokeHandleMethod(peer: Any, name: String): Long? {
        val method = peer.javaClass.methods.firstOrNull { it.name == name && it.parameterCount == 0 }
            ?: peer.javaClass.declaredMethods.firstOrNull { it.name == name && it.parameterCount == 0 }?.also { m ->
                runCatching { m.isAccessible = true }
            } ?: return null
        val result = runCatching { method.invoke(peer) }.getOrNull() ?: return null
        // Only a non-zero Long or Int counts as a handle; an Int is widened with its sign. Any
        // other result type yields null, so the next accessor name is tried.
        return when (result) {
            is Long -> result.takeIf { it != 0L }
            is Int -> result.toLong().takeIf { it != 0L }
            else -> null
        }
    }

}
