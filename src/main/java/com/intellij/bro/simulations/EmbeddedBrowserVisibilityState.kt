/*
 * Two visibility states for an embedded browser, visible only inside this module.
 */
package com.intellij.bro.simulations

internal enum class EmbeddedBrowserVisibilityState {
  VISIBLE,
  HIDDEN_PRESERVE_SESSION,
}
