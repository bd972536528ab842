package com.intellij.bro.webview

/** Why no native browser view can be offered, with the text the diagnostics show. */
enum class ExternalWebViewUnavailableReason(val description: String) {
  UNSUPPORTED_PLATFORM("The embedded browser is not supported on this operating system."),
  BACKEND_NOT_BUNDLED("The native browser backend is not bundled with this build."),
  BACKEND_RUNTIME_UNAVAILABLE("The native browser runtime is not available on this machine."),
  BACKEND_STARTUP_FAILED("The native browser backend failed to start."),
}
