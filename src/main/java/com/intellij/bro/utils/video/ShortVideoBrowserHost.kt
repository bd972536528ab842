package com.intellij.bro.utils.video

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Host for an embedded browser surface that shows web content.
 */
interface ShortVideoBrowserHost {
  /**
   * Whether the browser surface should be visible in the UI.
   */
  val isShowing: Boolean

  /**
   * Whether the embedded controller has been successfully initialized.
   */
  val isReady: Boolean

  /**
   * Whether surface creation or loading failed for the active browser instance.
   */
  val hasFailed: Boolean

  /**
   * Diagnostic payload associated with the current embedded-browser state.
   */
  val diagnostic: ShortVideoWebSurfaceDiagnostic?

  /**
   * Loads the provided URL into the embedded browser surface.
   *
   * @param url Target URL to load.
   * @param forceReload Whether the current URL should be reloaded even when it already matches.
   * @param showLoadingState Whether the embedded surface should show its loading placeholder immediately.
   */
  fun loadUrl(url: String?, forceReload: Boolean = false, showLoadingState: Boolean = false)

  /**
   * Returns the current page URL observed by the embedded browser.
   */
  fun currentUrl(): String?

  /**
   * Returns the current page URL; defaults to [currentUrl].
   */
  fun captureCurrentPageUrl(): String? = currentUrl()

  /**
   * Clears any recorded failure.
   */
  fun resetFailure()

  /**
   * Restarts the embedded browser surface.
   */
  fun restart()

  /**
   * Disposes the host and releases any controller resources it owns.
   */
  fun dispose()

  /**
   * Renders the embedded browser surface.
   *
   * @param accent Accent colour that tints the surface's background.
   * @param showStatusPill Whether the host's status pill is drawn over the surface.
   * @param shouldShowEmbeddedContent Whether the native browser view is shown.
   * @param diagnostic Optional diagnostic override from the host screen.
   */
  @Composable
  fun Surface(
    accent: Color,
    showStatusPill: Boolean,
    shouldShowEmbeddedContent: Boolean,
    diagnostic: ShortVideoWebSurfaceDiagnostic?,
  )
}
