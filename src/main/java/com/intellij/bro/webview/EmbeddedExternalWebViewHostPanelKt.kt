@file:JvmName("EmbeddedExternalWebViewHostPanelKt")

package com.intellij.bro.webview

import com.intellij.openapi.diagnostic.Logger

/**
 * Logger shared by the host panel, where each message is gated by isBroPerfStatsEnabled().
 */
internal val EMBED_LOG = Logger.getInstance("com.intellij.bro.simulations.ShortVideoEmbeddedHost")
