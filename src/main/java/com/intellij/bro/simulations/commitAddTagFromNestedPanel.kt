/*
 * Forwards a nested panel's add-tag commit unchanged to commitAddTag.
 */
package com.intellij.bro.simulations

import androidx.compose.runtime.MutableState

private fun commitAddTagFromNestedPanel(onAddEntry: (String) -> Unit, inputText: MutableState<String>) {
  commitAddTag(onAddEntry, inputText)
}
