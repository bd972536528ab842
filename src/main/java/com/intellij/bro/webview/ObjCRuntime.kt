/*
 * Binds the libobjc calls that look up classes and selectors, define and register a new class with
 * its methods, and send a message that takes no arguments.
 */
package com.intellij.bro.webview

import com.sun.jna.Callback
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer

/** The Objective-C runtime (libobjc): classes, selectors, and objc_msgSend with no arguments. */
interface ObjCRuntime : Library {
  /**
   * Returns null when no class of that name is registered.
   */
  fun objc_getClass(name: String): Pointer?

  fun sel_registerName(name: String): Pointer?

  fun objc_msgSend(receiver: Pointer?, selector: Pointer?): Pointer?

  fun objc_allocateClassPair(superclass: Pointer?, name: String, extraBytes: Long): Pointer?

  fun class_addMethod(cls: Pointer?, selector: Pointer?, implementation: Callback, types: String): Boolean

  /**
   * Completes a class made by objc_allocateClassPair, after its methods have been added.
   */
  fun objc_registerClassPair(cls: Pointer?)

  companion object {
    val INSTANCE: ObjCRuntime by lazy { Native.load("objc", ObjCRuntime::class.java) }
  }
}
