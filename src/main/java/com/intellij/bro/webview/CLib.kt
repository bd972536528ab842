package com.intellij.bro.webview

import com.sun.jna.Library
import com.sun.jna.Native

internal interface CLib : Library {

  // Sets an environment variable in the current process; the C library copies both strings.
  fun setenv(name: String, value: String, overwrite: Int): Int

  companion object {
    /**
     * Loaded on first use; later accesses reuse the same binding.
     */
    val INSTANCE: CLib by lazy { Native.load("c", CLib::class.java) as CLib }
  }

}
