package com.intellij.bro.utils.video

import com.intellij.openapi.diagnostic.Logger

private val LOG = Logger.getInstance(ShortVideoWebSurfaceController::class.java)
/**
 * All durations below are in milliseconds.
 */
private const val DUPLICATE_URL_THROTTLE_MS = 1_000L
private const val STUCK_STATE_RECOVERY_TIMEOUT_MS = 3_000L
private const val CONTENT_READY_TIMEOUT_MS = 10_000L
private const val MAX_TRANSPARENT_SURFACE_RECOVERY_ATTEMPTS = 2

/**
 * Uses STATUS rather than the default ERROR, so startup reads as progress, not failure.
 */
fun embeddedBrowserLoadingDiagnostic(): ShortVideoWebSurfaceDiagnostic {
  return ShortVideoWebSurfaceDiagnostic(
    summary = "Starting webview",
    details = "Initializing the native embedded-browser backend after the Compose surface is ready.",
    presentation = ShortVideoWebSurfaceDiagnosticPresentation.STATUS,
  )
}
