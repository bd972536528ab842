/*
 * Wraps an ExternalWebViewSession in Compose-observable state. show, hide, loadUrl and
 * refreshContentReady drive the session and update isShowingExternalView, isContentReady,
 * hasFailed and diagnostic. Every session command runs through execute, which turns an exception
 * into the failed state and an error diagnostic instead of throwing. While content is not ready,
 * refreshContentReady measures how long it has waited, retries with hide and show, and finally
 * fails. The companion builds instances from an ExternalWebViewController. A startup failure
 * yields an instance over UnavailableExternalWebViewSession, so isAvailable is false and most
 * commands do nothing.
 */
package com.intellij.bro.utils.video

import com.intellij.openapi.diagnostic.Logger
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.intellij.bro.webview.ExternalWebViewController
import com.intellij.bro.webview.ExternalWebViewCurrentUrlProvider
import com.intellij.bro.webview.ExternalWebViewLiveUrlProvider
import com.intellij.bro.webview.ExternalWebViewPlacement
import com.intellij.bro.webview.ExternalWebViewReadinessProbe
import com.intellij.bro.webview.ExternalWebViewSession
import com.intellij.bro.webview.ExternalWebViewStartupException
import com.intellij.bro.webview.ExternalWebViewUnavailableReason
import com.intellij.bro.webview.UnavailableExternalWebViewSession
import java.awt.Rectangle

private val LOG = Logger.getInstance(ShortVideoWebSurfaceController::class.java)
/**
 * A repeat of the last URL inside this window is dropped unless forced or failed.
 */
private const val DUPLICATE_URL_THROTTLE_MS = 1_000L
/**
 * Time since showing, or since the last retry, before each hide/show retry.
 */
private const val STUCK_STATE_RECOVERY_TIMEOUT_MS = 3_000L
private const val CONTENT_READY_TIMEOUT_MS = 10_000L
/**
 * The log's "/3" count treats the original show as the first attempt.
 */
private const val MAX_TRANSPARENT_SURFACE_RECOVERY_ATTEMPTS = 2

fun embeddedBrowserLoadingDiagnostic(): ShortVideoWebSurfaceDiagnostic {
  return ShortVideoWebSurfaceDiagnostic(
    summary = "Starting webview",
    details = "Initializing the native embedded-browser backend after the Compose surface is ready.",
    presentation = ShortVideoWebSurfaceDiagnosticPresentation.STATUS,
  )
}

/** The readiness poll runs on another thread than show, hide and loadUrl, so the calls that change state hold the lock. */
class ShortVideoWebSurfaceController private constructor(
  private val session: ExternalWebViewSession,
  val unavailableReason: ExternalWebViewUnavailableReason?,
  private val baseDiagnostic: ShortVideoWebSurfaceDiagnostic?,
) {
  /**
   * Becomes true only after a show or bounds update succeeds; failures, hide and dispose reset it.
   */
  var isShowingExternalView by mutableStateOf(false)
    private set
  /**
   * Result of the session's readiness probe; a session without a probe counts as ready.
   */
  var isContentReady by mutableStateOf(false)
    private set
  var hasFailed by mutableStateOf(false)
    private set
  /**
   * Starts at baseDiagnostic, which resetFailure, successful fresh shows and clearStatusDiagnostic
   * restore.
   */
  var diagnostic: ShortVideoWebSurfaceDiagnostic? by mutableStateOf(baseDiagnostic)
    private set

  private var isDisposed = false
  /**
   * Used for the duplicate check and as the fallback for both URL getters.
   */
  private var lastRequestedUrl: String? = null
  private var lastUrlRequestAtMs = 0L
  /**
   * Lets show skip an identical placement and gives the recovery step a placement to re-show.
   */
  private var lastShownPlacement: ExternalWebViewPlacement? = null
  /**
   * Null when not waiting for content; otherwise the start of the current wait window.
   */
  private var waitingForContentSinceMs: Long? = null
  private var transparentSurfaceRecoveryAttempts: Int = 0

  fun isAvailable(): Boolean = unavailableReason == null

  @Synchronized
  fun resetFailure() {
    if (isDisposed) return
    hasFailed = false
    isContentReady = false
    diagnostic = baseDiagnostic
    clearPendingContentRecovery()
  }

  @Synchronized
  fun loadUrl(url: String?, forceReload: Boolean = false, showLoadingState: Boolean = false) {
    // Null or blank URLs are ignored, as are all calls after dispose or on an unavailable session.
    if (url.isNullOrBlank() || !isAvailable() || isDisposed) {
      return
    }

    val now = System.currentTimeMillis()
    // Ignore repeated requests for the same URL within one second.
    if (
      !forceReload &&
      url == lastRequestedUrl &&
      !hasFailed &&
      now - lastUrlRequestAtMs < DUPLICATE_URL_THROTTLE_MS
    ) {
      return
    }

    lastRequestedUrl = url
    lastUrlRequestAtMs = now
    // Keeps the page marked ready and avoids the loading diagnostic when ready content is already
    // visible and no loading state was asked for.
    val preserveVisibleContent = !showLoadingState && isShowingExternalView && isContentReady && !hasFailed
    if (!preserveVisibleContent) {
      isContentReady = false
      beginAwaitingContentReady(nowMs = now)
    }
    execute(commandName = "loadUrl") {
      session.loadUrl(url = url, forceReload = forceReload)
    }
    // Probes right away, so a session that reports ready clears the loading status within this
    // call.
    refreshContentReady(nowMs = now)
  }

  @Synchronized
  fun show(placement: ExternalWebViewPlacement) {
    if (!isAvailable() || isDisposed) {
      isShowingExternalView = false
      return
    }

    val commandName = if (isShowingExternalView) "updateBounds" else "show"
    // Copies both rectangles, because Rectangle is mutable and the stored placement must not
    // change if the caller later edits its own.
    val normalizedPlacement = placement.copy(
      bounds = Rectangle(placement.bounds),
      screenBounds = Rectangle(placement.screenBounds),
    )
    if (normalizedPlacement == lastShownPlacement && isShowingExternalView && !hasFailed) {
      return
    }
    // Only a fresh show clears a previous failure. Since every failure also clears
    // isShowingExternalView, the next show after a failure is always a fresh one.
    execute(commandName = commandName, resetFailureState = !isShowingExternalView) {
      if (isShowingExternalView) {
        session.updateBounds(placement = normalizedPlacement)
      } else {
        session.show(placement = normalizedPlacement)
      }
    }
    if (!hasFailed) {
      isShowingExternalView = true
      lastShownPlacement = normalizedPlacement
      // A bounds update on ready content keeps its readiness; a first show, or content that is not
      // yet ready, restarts the wait window.
      if (!isContentReady || commandName == "show") {
        beginAwaitingContentReady()
        refreshContentReady()
      }
    }
  }

  @Synchronized
  fun hide() {
    if (isDisposed) {
      isShowingExternalView = false
      return
    }
    if (isAvailable()) {
      execute(commandName = "hide") {
        session.hide()
      }
    }
    isShowingExternalView = false
    clearStatusDiagnostic()
    lastShownPlacement = null
    clearPendingContentRecovery()
  }

  /**
   * Not synchronized. Probe errors and blank answers fall back to lastRequestedUrl.
   */
  fun currentUrl(): String? {
    if (!isAvailable() || isDisposed) return lastRequestedUrl
    return runCatching {
      (session as? ExternalWebViewCurrentUrlProvider)?.currentUrl()
    }.getOrNull()?.takeIf { it.isNotBlank() } ?: lastRequestedUrl
  }

  fun captureCurrentPageUrl(): String? {
    if (!isAvailable() || isDisposed) return lastRequestedUrl
    // Prefers the live provider, then the current-URL provider, then lastRequestedUrl.
    return runCatching {
      (session as? ExternalWebViewLiveUrlProvider)?.captureCurrentPageUrl()
        ?: (session as? ExternalWebViewCurrentUrlProvider)?.currentUrl()
    }.getOrNull()?.takeIf { it.isNotBlank() } ?: lastRequestedUrl
  }

  @Synchronized
  fun dispose() {
    // Runs once; later calls return at once. Session errors are only logged, and hasFailed and
    // diagnostic are left as they were.
    if (isDisposed) return
    isDisposed = true
    runCatching {
      session.dispose()
    }.onFailure { error ->
      LOG.debug("Failed to dispose short-video external webview session cleanly.", error)
    }
    isShowingExternalView = false
    isContentReady = false
    lastShownPlacement = null
    clearPendingContentRecovery()
  }

  @Synchronized
  fun refreshContentReady(nowMs: Long = System.currentTimeMillis()) {
    // Anything other than an available, live, unfailed and showing surface counts as not ready and
    // ends any wait window.
    if (!isAvailable() || isDisposed || hasFailed || !isShowingExternalView) {
      isContentReady = false
      clearPendingContentRecovery()
      return
    }

    runCatching {
      (session as? ExternalWebViewReadinessProbe)?.isContentReady() ?: true
    }.onSuccess { ready ->
      isContentReady = ready
      if (ready) {
        clearStatusDiagnostic()
        clearPendingContentRecovery()
      } else {
        // Opens a wait window if none is active, so the recovery timing always has a start point.
        if (waitingForContentSinceMs == null) {
          beginAwaitingContentReady(nowMs = nowMs)
        }
        maybeRecoverTransparentSurface(nowMs = nowMs)
      }
    }.onFailure { error ->
      hasFailed = true
      isShowingExternalView = false
      isContentReady = false
      clearPendingContentRecovery()
      diagnostic = diagnosticForFailure(commandName = "contentReady", failure = error)
      LOG.warn("Short-video external webview readiness probe failed.", error)
    }
  }

  // Re-shows a surface that stays unready: up to two hide/show retries, then fails after 10 seconds.
  private fun maybeRecoverTransparentSurface(nowMs: Long) {
    // Trace for a surface that stays unready from t=0: retries at 3000 and 6000, each resetting
    // the window, then failure at 16000, which is 10000 after the last retry.
    val placement = lastShownPlacement ?: return
    val waitingSince = waitingForContentSinceMs ?: return
    val elapsedMs = nowMs - waitingSince

    if (transparentSurfaceRecoveryAttempts < MAX_TRANSPARENT_SURFACE_RECOVERY_ATTEMPTS) {
      if (elapsedMs < STUCK_STATE_RECOVERY_TIMEOUT_MS) return
      transparentSurfaceRecoveryAttempts += 1
      LOG.warn(
        "Short-video external webview is still not ready after 3000ms; retrying hide/show (${transparentSurfaceRecoveryAttempts + 1}/3)."
      )
      // Goes through execute, so a throwing hide or show fails the surface instead of retrying
      // again.
      execute(commandName = "recoverTransparentSurface") {
        session.hide()
        session.show(placement = placement)
      }
      if (!hasFailed) {
        isShowingExternalView = true
        lastShownPlacement = placement
        // Restarts the wait window, so the next retry or the final timeout is measured from this
        // retry.
        waitingForContentSinceMs = nowMs
      }
      return
    }

    if (elapsedMs >= CONTENT_READY_TIMEOUT_MS) {
      hasFailed = true
      isShowingExternalView = false
      isContentReady = false
      clearPendingContentRecovery()
      diagnostic = ShortVideoWebSurfaceDiagnostic(
        summary = "Webview startup timed out",
        details = "The webview did not become ready within 10 seconds after 3 attempts. Try using refresh to retry.",
      )
      LOG.warn(
        "Short-video external webview did not become ready within 10000ms after 3 attempts."
      )
    }
  }

  /**
   * Resets the retry count, and shows the loading status only when nothing has failed.
   */
  private fun beginAwaitingContentReady(nowMs: Long = System.currentTimeMillis()) {
    waitingForContentSinceMs = nowMs
    transparentSurfaceRecoveryAttempts = 0
    if (!hasFailed) {
      diagnostic = embeddedBrowserLoadingDiagnostic()
    }
  }

  private fun clearPendingContentRecovery() {
    waitingForContentSinceMs = null
    transparentSurfaceRecoveryAttempts = 0
  }

  /**
   * Only STATUS diagnostics return to baseDiagnostic; errors stay until resetFailure or a fresh
   * show.
   */
  private fun clearStatusDiagnostic() {
    if (diagnostic?.presentation == ShortVideoWebSurfaceDiagnosticPresentation.STATUS) {
      diagnostic = baseDiagnostic
    }
  }

  private inline fun execute(
    commandName: String,
    resetFailureState: Boolean = false,
    block: () -> Unit,
  ) {
    // Used for fresh shows, so a new show starts from baseDiagnostic instead of an old error.
    if (resetFailureState) {
      hasFailed = false
      diagnostic = baseDiagnostic
    }
    // Any exception from block clears showing, readiness and placement state and records which
    // command failed.
    runCatching(block).onFailure { error ->
      hasFailed = true
      isShowingExternalView = false
      isContentReady = false
      lastShownPlacement = null
      clearPendingContentRecovery()
      diagnostic = diagnosticForFailure(commandName = commandName, failure = error)
      LOG.warn("Short-video external webview command '$commandName' failed.", error)
    }
  }

  companion object {
    fun create(): ShortVideoWebSurfaceController {
      return createWithFactory { ExternalWebViewController.createDefault() }
    }

    internal fun createWithFactory(controllerFactory: () -> ExternalWebViewController): ShortVideoWebSurfaceController {
      val controller = controllerFactory()
      // An unavailable controller is still asked for a session; its unavailableReason keeps
      // isAvailable false either way.
      if (!controller.isAvailable) {
        LOG.debug("Short-video external webview unavailable: ${controller.unavailableReason?.name}")
      }
      val unavailableReason = controller.unavailableReason
      val baseDiagnostic = unavailableReason?.let(::diagnosticForUnavailableReason)
      return createFromSessionFactory(
        unavailableReason = unavailableReason,
        baseDiagnostic = baseDiagnostic,
      ) {
        controller.createSession()
      }
    }

    internal fun createFromSessionFactory(
      unavailableReason: ExternalWebViewUnavailableReason?,
      baseDiagnostic: ShortVideoWebSurfaceDiagnostic?,
      sessionFactory: () -> ExternalWebViewSession,
    ): ShortVideoWebSurfaceController {
      // A throwing session factory becomes a controller over UnavailableExternalWebViewSession.
      // Its reason comes from ExternalWebViewStartupException, or BACKEND_STARTUP_FAILED for any
      // other error.
      return runCatching(sessionFactory)
        .map { session ->
          ShortVideoWebSurfaceController(
            session = session,
            unavailableReason = unavailableReason,
            baseDiagnostic = baseDiagnostic,
          )
        }
        .recover { throwable ->
          val reason = (throwable as? ExternalWebViewStartupException)?.reason
            ?: ExternalWebViewUnavailableReason.BACKEND_STARTUP_FAILED
          LOG.warn("Short-video external webview session startup failed: ${reason.name}", throwable)
          ShortVideoWebSurfaceController(
            session = UnavailableExternalWebViewSession(reason = reason),
            unavailableReason = reason,
            baseDiagnostic = diagnosticForStartupFailure(reason = reason, failure = throwable),
          )
        }
        .getOrThrow()
    }

    private fun diagnosticForFailure(commandName: String, failure: Throwable): ShortVideoWebSurfaceDiagnostic {
      return ShortVideoWebSurfaceDiagnostic(
        summary = "Embedded browser error",
        details = buildString {
          appendLine("Command: $commandName")
          // A null or blank exception message is replaced with a generic message that names the
          // command.
          appendLine("Message: ${failure.message?.takeIf(String::isNotBlank) ?: "The native webview command '$commandName' failed."}")
          appendLine()
          append(failure.stackTraceToString().trim())
        }.trim(),
      )
    }

    private fun diagnosticForStartupFailure(
      reason: ExternalWebViewUnavailableReason,
      failure: Throwable,
    ): ShortVideoWebSurfaceDiagnostic {
      return ShortVideoWebSurfaceDiagnostic(
        summary = "Embedded browser failed to start",
        details = buildString {
          // Details give the reason name and description, the failure message if not blank, then
          // the trimmed stack trace.
          appendLine("Reason: ${reason.name}")
          appendLine("Message: ${reason.description}")
          failure.message?.takeIf(String::isNotBlank)?.let { message ->
            appendLine()
            appendLine("Failure: $message")
          }
          appendLine()
          append(failure.stackTraceToString().trim())
        }.trim(),
      )
    }

    private fun diagnosticForUnavailableReason(reason: ExternalWebViewUnavailableReason): ShortVideoWebSurfaceDiagnostic {
      return ShortVideoWebSurfaceDiagnostic(
        summary = "Webview unavailable",
        details = "${reason.name}\n\n${reason.description}",
      )
    }
  }
}
