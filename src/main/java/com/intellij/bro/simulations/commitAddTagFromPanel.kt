/*
 * Forwards a panel's add-tag commit unchanged to commitAddTag.
 */
package com.intellij.bro.simulations

import androidx.compose.runtime.MutableState

internal fun commitAddTagFromPanel(onAddEntry: (String) -> Unit, inputText: MutableState<String>) {
  commitAddTag(onAddEntry, inputText)
}
