/*
 * Lays out a Wayland registry listener as a native struct of two callback pointers, which native
 * code invokes when globals appear or are removed.
 */
package com.intellij.bro.webview

import com.sun.jna.Callback
import com.sun.jna.Pointer
import com.sun.jna.Structure

/**
 * wl_registry listener struct.
 * Contains function pointers for global and global_remove events.
 */
internal class WlRegistryListener : Structure() {
  @JvmField
  var global: GlobalCallback? = null

  @JvmField
  var global_remove: GlobalRemoveCallback? = null

  /**
   * JNA lays fields out in this order, so it must match the native struct.
   */
  override fun getFieldOrder(): List<String> = listOf("global", "global_remove")

  interface GlobalCallback : Callback {
    fun invoke(data: Pointer?, registry: Pointer, name: Int, iface: String, version: Int)
  }

  interface GlobalRemoveCallback : Callback {
    fun invoke(data: Pointer?, registry: Pointer, name: Int)
  }
}
