/*
 * Puts a string on the system clipboard through AWT; any failure, including a missing clipboard,
 * is logged as a warning and never thrown.
 */
package com.intellij.bro.utils

import com.intellij.openapi.diagnostic.Logger
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection

private val LOG = Logger.getInstance("com.intellij.bro.utils.ClipboardUtils")

fun copyTextToClipboard(text: String) {
    try {
        val clipboard = Toolkit.getDefaultToolkit().systemClipboard
        // A null owner means nothing is notified when another program later replaces the contents.
        clipboard.setContents(StringSelection(text), null)
    } catch (t: Throwable) {
        LOG.warn("Failed to copy text to clipboard.", t)
    }
}
