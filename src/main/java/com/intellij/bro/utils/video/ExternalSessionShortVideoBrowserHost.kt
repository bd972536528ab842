package com.intellij.bro.utils.video

import androidx.compose.ui.graphics.Color
import com.intellij.openapi.diagnostic.Logger

private val HOST_LOG = Logger.getInstance(ExternalSessionShortVideoBrowserHost::class.java)
private val EXTERNAL_BROWSER_CARD_BACKGROUND = Color(0xFF101010)

/**
 * Startup shows the same status-style diagnostic as the loading state.
 */
fun embeddedBrowserStartupDiagnostic(): ShortVideoWebSurfaceDiagnostic = embeddedBrowserLoadingDiagnostic()
