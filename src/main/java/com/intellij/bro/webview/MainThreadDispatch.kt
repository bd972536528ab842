package com.intellij.bro.webview

import com.sun.jna.Callback
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.NativeLibrary
import com.sun.jna.Pointer

/** libdispatch and pthread from libSystem, to run AppKit work on the main thread. */
internal interface LibDispatch : Library {
  fun dispatch_sync_f(queue: Pointer, context: Pointer?, work: DispatchFunction)

  fun pthread_main_np(): Int

  fun interface DispatchFunction : Callback {
    fun invoke(context: Pointer?)
  }

  companion object {
    val INSTANCE: LibDispatch by lazy { Native.load("System", LibDispatch::class.java) }
    val mainQueue: Pointer by lazy { NativeLibrary.getInstance("System").getGlobalVariableAddress("_dispatch_main_q") }
  }
}

/**
 * Runs [block] on the AppKit main thread and waits for it; inline when already there. An exception
 * thrown by the block is rethrown to the caller.
 */
internal fun dispatchOnMainThreadSync(block: () -> Unit) {
  val dispatch = LibDispatch.INSTANCE
  if (dispatch.pthread_main_np() != 0) {
    block()
    return
  }
  var failure: Throwable? = null
  val work = LibDispatch.DispatchFunction {
    try {
      block()
    } catch (t: Throwable) {
      failure = t
    }
  }
  dispatch.dispatch_sync_f(LibDispatch.mainQueue, null, work)
  failure?.let { throw it }
}
