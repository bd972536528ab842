/*
 * Hosts the short-video browser in Compose. A lazily created ShortVideoWebSurfaceController drives
 * a Swing host panel that SwingPanel embeds. Queries and loadUrl go to the controller when one
 * exists; otherwise they fall back to the remembered pending URL and initDiagnostic. Surface runs
 * doInit whenever launchToken changes and no controller exists. restartBrowser disposes the
 * controller and bumps launchToken to start a fresh attempt. presentationCommandGeneration moves
 * forward on restart, on dispose and when Surface leaves composition. Controller, initDiagnostic
 * and launchToken are Compose state, so effects and pills react as they change.
 */
package com.intellij.bro.utils.video

import androidx.compose.ui.graphics.Color
import com.intellij.openapi.diagnostic.Logger
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import com.intellij.bro.BroBundle
import com.intellij.bro.utils.SimulationColors
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.SwingPanel
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.dp
import com.intellij.bro.webview.EmbeddedExternalWebViewHostPanel
import com.intellij.bro.webview.ExternalWebViewPlacement
import com.intellij.bro.webview.ExternalWebViewPlatform
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

internal val HOST_LOG = Logger.getInstance(ExternalSessionShortVideoBrowserHost::class.java)
/**
 * Dark base colour of the card gradient, also used as the SwingPanel background on Linux and OTHER
 * platforms.
 */
private val EXTERNAL_BROWSER_CARD_BACKGROUND = Color(0xFF101010)

/**
 * Returns the STATUS loading diagnostic that doInit shows while it waits for a frame and creates
 * the controller.
 */
fun embeddedBrowserStartupDiagnostic(): ShortVideoWebSurfaceDiagnostic = embeddedBrowserLoadingDiagnostic()

internal class ExternalSessionShortVideoBrowserHost : ShortVideoBrowserHost {
  // Read once per host; it only selects the SwingPanel background.
  internal val platform = ExternalWebViewPlatform.current()
  // Null until doInit succeeds for the current launch token, and null again after restart or
  // dispose; the effects in Surface key on it.
  internal var controller by mutableStateOf<ShortVideoWebSurfaceController?>(null)
    private set
  // Startup status, timeout or failure text; diagnostic returns it only when the controller is
  // absent or has no diagnostic of its own.
  private var initDiagnostic: ShortVideoWebSurfaceDiagnostic? by mutableStateOf(null)
  // Each increment reruns the LaunchedEffect that calls doInit and makes any attempt started with
  // an older value stale.
  private var launchToken by mutableIntStateOf(0)
  // Last requested URL and force flag, kept even with no controller so doInit can replay them;
  // pendingUrl also serves as the URL fallback.
  private var pendingUrl: String? = null
  private var pendingForceReload = false
  // Atomic because it is bumped on the UI side and incremented from disposables whose follow-up
  // runs on the IO dispatcher.
  internal val presentationCommandGeneration = AtomicInteger()

  override val isShowing: Boolean
    get() = controller?.isShowingExternalView ?: false

  override val isReady: Boolean
    get() = controller?.isContentReady ?: false

  override val hasFailed: Boolean
    get() = controller?.hasFailed ?: false

  override val diagnostic: ShortVideoWebSurfaceDiagnostic?
    get() = controller?.diagnostic ?: initDiagnostic

  override fun loadUrl(url: String?, forceReload: Boolean, showLoadingState: Boolean) {
    // showLoadingState is not stored, so a replay in doInit uses the controller's default.
    pendingUrl = url
    pendingForceReload = forceReload
    controller?.loadUrl(url, forceReload, showLoadingState)
  }

  override fun currentUrl(): String? {
    return controller?.currentUrl() ?: pendingUrl
  }

  override fun captureCurrentPageUrl(): String? {
    return controller?.captureCurrentPageUrl() ?: pendingUrl
  }

  // With no controller, this only clears the startup diagnostic and does not start a new attempt;
  // that needs restart.
  override fun resetFailure() {
    controller?.resetFailure()
    if (controller == null) {
      initDiagnostic = null
    }
  }

  override fun restart() {
    restartBrowser()
  }

  private fun restartBrowser() {
    // The order matters: bump the generation, drop the old controller, then bump launchToken so
    // the LaunchedEffect(launchToken) in Surface reruns and finds controller null.
    presentationCommandGeneration.incrementAndGet()
    controller?.dispose()
    controller = null
    initDiagnostic = null
    launchToken += 1
  }

  override fun dispose() {
    // Unlike restartBrowser, launchToken stays the same, so no new init starts and initDiagnostic
    // is kept.
    presentationCommandGeneration.incrementAndGet()
    controller?.dispose()
    controller = null
  }

  @Composable
  override fun Surface(
    accent: Color,
    showStatusPill: Boolean,
    shouldShowEmbeddedContent: Boolean,
    diagnostic: ShortVideoWebSurfaceDiagnostic?,
  ) {
    // Remembered for the life of this composition; SwingPanel's factory hands back this same
    // instance.
    val hostPanel = remember {
      EmbeddedExternalWebViewHostPanel()
    }
    val browserHostScope = rememberCoroutineScope()
    // Held in a state object so the panel callback can write it and the LaunchedEffect below can
    // key on it.
    val hostPlacementState = remember {
      mutableStateOf<ExternalWebViewPlacement?>(null)
    }
    var hostPlacement by hostPlacementState

    // Wires placement updates into hostPanel and shuts the panel down when Surface leaves
    // composition.
    DisposableEffect(hostPanel) {
      hostPanel.onPlacementChanged = { placement -> hostPlacement = placement }
      onDispose {
        hostPanel.shutdown()
      }
    }
    DisposableEffect(Unit) {
      // Leaving composition advances the generation before the scope is cancelled.
      onDispose {
        presentationCommandGeneration.incrementAndGet()
        browserHostScope.cancel()
      }
    }
    // Cancelling this effect on a new token also cancels a doInit that is still suspended;
    // doInit's token check handles a controller it created anyway.
    LaunchedEffect(launchToken) {
      if (controller == null) {
        doInit(launchToken)
      }
    }

    // Read into a local so the effects below restart when the controller instance changes.
    val currentController = controller
    // Runs once per entry into composition. The host can outlive Surface, so a controller that
    // failed earlier is replaced by a restart here.
    LaunchedEffect(Unit) {
      if (controller?.hasFailed == true) {
        HOST_LOG.warn(
          "Embedded browser host is reinitializing after re-entering the short-video simulation with a failed controller.",
        )
        restartBrowser()
      }
    }
    // Reruns showEmbeddedContent whenever the placement, the controller or the visibility flag
    // changes.
    LaunchedEffect(hostPlacement, currentController, shouldShowEmbeddedContent) {
      showEmbeddedContent(currentController, shouldShowEmbeddedContent, this@ExternalSessionShortVideoBrowserHost, hostPanel, hostPlacementState)
    }
    // Keys include the controller's state flags, so refreshWhileShowing restarts whenever showing,
    // readiness or failure flips.
    LaunchedEffect(
      currentController,
      currentController?.isShowingExternalView,
      currentController?.isContentReady,
      currentController?.hasFailed,
    ) {
      refreshWhileShowing(currentController)
    }

    // onSizeChanged gives the panel the Compose size in pixels, and onGloballyPositioned asks it
    // to republish its placement after every layout pass.
    Box(
      modifier = Modifier
        .fillMaxSize()
        .onSizeChanged { size ->
          hostPanel.updateComposeSize(size.width, size.height)
        }
        .onGloballyPositioned { hostPanel.publishPlacement() }
        .background(
          Brush.linearGradient(
            listOf(
              EXTERNAL_BROWSER_CARD_BACKGROUND,
              accent.copy(alpha = 0.08f),
              EXTERNAL_BROWSER_CARD_BACKGROUND,
            ),
          ),
        ),
      contentAlignment = Alignment.TopStart,
    ) {
      val swingPanelModifier = if (shouldShowEmbeddedContent) {
        Modifier.fillMaxSize()
      } else {
        Modifier.size(1.dp).align(Alignment.TopStart)
      }
      // Linux and OTHER get an opaque dark background behind the native view; other platforms stay
      // transparent.
      val embeddedSurfaceBackground = if (
        platform == ExternalWebViewPlatform.LINUX || platform == ExternalWebViewPlatform.OTHER
      ) {
        EXTERNAL_BROWSER_CARD_BACKGROUND
      } else {
        Color.Transparent
      }

      // The panel stays mounted; when hidden it shrinks to a single pixel in the top-start corner.
      SwingPanel(
        background = embeddedSurfaceBackground,
        factory = { hostPanel },
        modifier = swingPanelModifier,
        update = { panel ->
          panel.onPlacementChanged = { placement -> hostPlacement = placement }
          panel.setOverlayText(
            diagnostic?.takeIf { candidate -> candidate.presentation == ShortVideoWebSurfaceDiagnosticPresentation.STATUS }?.summary,
          )
          panel.publishPlacement()
        },
      )

      if (showStatusPill) {
        shortVideoBrowserStatusPill()
      }

      // Uses the diagnostic parameter from the caller, not the host's own diagnostic property; the
      // null check lets diagnostic.summary smart-cast.
      if (
        shouldShowEmbeddedContent &&
        diagnostic?.presentation == ShortVideoWebSurfaceDiagnosticPresentation.STATUS
      ) {
        shortVideoBrowserLoadingPill(
          message = diagnostic.summary,
          modifier = Modifier.align(Alignment.BottomStart),
        )
      }
    }
  }

  /** A small pill at the top end telling whether the browser is ready, loading or failed. */
  @Composable
  private fun BoxScope.shortVideoBrowserStatusPill() {
    // Here, diagnostic and hasFailed are the host's properties. Failure is checked before
    // readiness, so a failed host never shows the ready label.
    val (key, color) = when {
      // An unavailable web view carries an error diagnostic too.
      hasFailed || diagnostic?.presentation == ShortVideoWebSurfaceDiagnosticPresentation.ERROR -> "short.video.browser.failed" to SimulationColors.loseRed
      isReady -> "short.video.browser.ready" to SimulationColors.winGreen
      else -> "short.video.browser.loading" to SimulationColors.comparingColor
    }
    BasicText(
      BroBundle.message(key),
      Modifier.align(Alignment.TopEnd).padding(8.dp).background(Color.Black.copy(alpha = 0.65f), RoundedCornerShape(10.dp))
        .padding(horizontal = 10.dp, vertical = 4.dp),
      style = TextStyle(color = color, fontSize = 11.sp),
    )
  }

  /** A rounded dark pill with [message], placed by [modifier]. */
  @Composable
  private fun shortVideoBrowserLoadingPill(message: String, modifier: Modifier) {
    BasicText(
      message,
      modifier.padding(12.dp).background(Color.Black.copy(alpha = 0.75f), RoundedCornerShape(12.dp))
        .padding(horizontal = 12.dp, vertical = 6.dp),
      style = TextStyle(color = Color.White, fontSize = 12.sp),
    )
  }

  // Each attempt is tied to the launchToken it started with; results from an attempt whose token
  // has moved on, or after a controller exists, are dropped.
  private suspend fun doInit(expectedLaunchToken: Int) {
    fun isCurrentInitAttempt(): Boolean {
      return launchToken == expectedLaunchToken && controller == null
    }

    // Shows the loading status first, then waits for a frame with short delays on both sides
    // before the blocking startup.
    initDiagnostic = embeddedBrowserStartupDiagnostic()
    delay(10.milliseconds)
    withFrameNanos {}
    // Wait one frame and a short delay before starting the browser.
    delay(10.milliseconds)

    // On timeout, withTimeoutOrNull cancels createController and yields null; runInterruptible
    // interrupts the blocking create call. runCatching turns a thrown startup error into a failure
    // result.
    val startupResult = runCatching {
      withTimeoutOrNull(30.seconds) {
        createController()
      }
    }
    val startupFailure = startupResult.exceptionOrNull()
    if (startupFailure != null) {
      if (!isCurrentInitAttempt()) {
        return
      }
      val startupMessage = startupFailure.message
        ?: "Unexpected embedded browser startup failure."
      // Details are the message (or a fallback), a blank line, then the trimmed stack trace, all
      // trimmed once more.
      initDiagnostic = ShortVideoWebSurfaceDiagnostic(
        summary = "Embedded browser failed to start",
        details = buildString {
          appendLine(startupMessage)
          appendLine()
          append(startupFailure.stackTraceToString().trim())
        }.trim(),
      )
      return
    }

    val createdController = startupResult.getOrNull()
    // A null result with no exception means the 30-second timeout ran out.
    if (createdController == null) {
      if (!isCurrentInitAttempt()) {
        return
      }
      initDiagnostic = ShortVideoWebSurfaceDiagnostic(
        summary = "Embedded browser startup timed out",
        details = "The native embedded-browser backend did not finish starting within 30 seconds. Try the refresh action to retry startup.",
      )
      return
    }

    // Example: restart during startup moves the token from 0 to 1, so the attempt started with 0
    // disposes its finished controller on IO and returns.
    if (!isCurrentInitAttempt()) {
      withContext(Dispatchers.IO) {
        disposeController(createdController)
      }
      return
    }

    // Setting controller restarts the effects in Surface that key on it; the pending URL is
    // replayed without showLoadingState.
    controller = createdController
    initDiagnostic = createdController.diagnostic
    pendingUrl?.let { url ->
      createdController.loadUrl(url, pendingForceReload)
    }
  }
}
