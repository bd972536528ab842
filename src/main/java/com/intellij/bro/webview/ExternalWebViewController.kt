/*
 * Decides once, through createDefault, whether an external web view can run on the current OS by
 * running that platform's preflight check. It then hands out sessions: the platform's native
 * session when ready, or an UnavailableExternalWebViewSession carrying the stored reason.
 */
package com.intellij.bro.webview

import com.intellij.openapi.diagnostic.Logger

internal val LOG = Logger.getInstance(ExternalWebViewController::class.java)

class ExternalWebViewController private constructor(
  val platform: ExternalWebViewPlatform,
  val unavailableReason: ExternalWebViewUnavailableReason?,
) {
  val isAvailable: Boolean
    get() = unavailableReason == null

  // The stored reason is not rechecked here; a non-null reason returns a fallback session before
  // any platform factory runs.
  fun createSession(): ExternalWebViewSession {
    unavailableReason?.let { reason ->
      LOG.debug("Creating fallback external webview session for $platform: ${reason.name}")
      return UnavailableExternalWebViewSession(reason)
    }

    return when (platform) {
      ExternalWebViewPlatform.WINDOWS -> WindowsExternalWebViewSession.create()
      ExternalWebViewPlatform.MACOS -> MacOSExternalWebViewSession.create()
      ExternalWebViewPlatform.LINUX -> LinuxExternalWebViewSession.create()
      // Only reached with a null reason, which createDefault never stores for OTHER.
      ExternalWebViewPlatform.OTHER -> UnavailableExternalWebViewSession(ExternalWebViewUnavailableReason.UNSUPPORTED_PLATFORM)
    }
  }

  companion object {
    /**
     * The private constructor makes this the only way to build a controller.
     */
    fun createDefault(): ExternalWebViewController {
      val platform = ExternalWebViewPlatform.current()
      val unavailableReason = when (platform) {
        ExternalWebViewPlatform.WINDOWS -> WindowsExternalWebViewSession.preflightCheck()
        ExternalWebViewPlatform.MACOS -> MacOSExternalWebViewSession.preflightCheck()
        ExternalWebViewPlatform.LINUX -> LinuxExternalWebViewSession.preflightCheck()
        ExternalWebViewPlatform.OTHER -> ExternalWebViewUnavailableReason.UNSUPPORTED_PLATFORM
      }
      LOG.debug(
        "Short-video external webview availability: platform=$platform, reason=${unavailableReason?.name ?: "READY"}"
      )
      return ExternalWebViewController(platform, unavailableReason)
    }
  }
}
