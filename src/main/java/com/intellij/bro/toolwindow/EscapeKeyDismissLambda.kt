/*
 * Turns an Escape key press into a dismiss request. Only KeyDown events of the Escape key are
 * consumed, and every other event passes through unhandled.
 */
package com.intellij.bro.toolwindow

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class EscapeKeyDismissLambda(
  private val onDismiss: (Boolean) -> Unit,
) : (KeyEvent) -> Boolean {

  override fun invoke(event: KeyEvent): Boolean {
    // Releasing Escape is rejected too, so a press and its release do not dismiss twice.
    if (event.key != Key.Escape || event.type != KeyEventType.KeyDown) {
      return false
    }
    onDismiss(false)
    return true
  }
}
