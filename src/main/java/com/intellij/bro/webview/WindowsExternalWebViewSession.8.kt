package com.intellij.bro.webview

import com.sun.jna.platform.win32.WinDef
import java.util.concurrent.CountDownLatch

class WindowsExternalWebViewSession :
  ExternalWebViewSession,
  ExternalWebViewReadinessProbe,
  ExternalWebViewCurrentUrlProvider,
  ExternalWebViewLiveUrlProvider {

  @Volatile private var controllerGeneration: Int = 0

  private data class NavigationTrace(
    val controllerGeneration: Int,
    var navigationId: Long? = null,
    var startUrl: String? = null,
    var completedUrl: String? = null,
    var startedAtMillis: Long = 0L,
    var contentLoadingSeen: Boolean = false,
    var contentLoadingAtMillis: Long? = null,
    var contentLoadingIsErrorPage: Boolean? = null,
    var domContentLoadedSeen: Boolean = false,
    var domContentLoadedAtMillis: Long? = null,
    var navigationCompletedAtMillis: Long? = null,
    var navigationCompletedSuccess: Boolean? = null,
    var webErrorStatus: Int? = null,
    var processFailedKind: Int? = null,
    var processFailedReason: Int? = null,
    var lastProbePhase: String? = null,
    var lastProbeSummary: String? = null,
  ) {
    fun describe(): String =
      buildString {
        append("startUrl=").append(startUrl.orEmpty())
        append(", completedUrl=").append(completedUrl.orEmpty())
        append(", contentLoadingSeen=").append(contentLoadingSeen)
        append(", domContentLoadedSeen=").append(domContentLoadedSeen)
        append(", navigationCompletedSuccess=").append(navigationCompletedSuccess)
        append(", startedToContentLoadingMs=").append(deltaMillis(startedAtMillis, contentLoadingAtMillis))
        append(", startedToDomContentLoadedMs=").append(deltaMillis(startedAtMillis, domContentLoadedAtMillis))
        append(", startedToNavigationCompletedMs=").append(deltaMillis(startedAtMillis, navigationCompletedAtMillis))
        append(", processFailedKind=").append(processFailedKind?.let(WindowsWebView2Diagnostics::describeProcessFailedKind) ?: "none")
        append(", processFailedReason=").append(processFailedReason?.let(WindowsWebView2Diagnostics::describeProcessFailedReason) ?: "none")
        append(", lastProbePhase=").append(lastProbePhase.orEmpty())
        append(", lastProbeSummary=").append(lastProbeSummary.orEmpty())
      }

    /**
     * Yields null when the later event never happened. For example, start 1000 and
     * DOM-content-loaded 1250 give 250.
     */
    private fun deltaMillis(startMillis: Long, otherMillis: Long?): Long? {
      if (otherMillis == null) {
        return null
      }
      return otherMillis - startMillis
    }
  }

  private data class RectSnapshot(
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
  ) {
    /**
     * Copies the four edges into an immutable value, so snapshots compare by coordinates.
     */
    constructor(rect: WinDef.RECT) : this(rect.left, rect.top, rect.right, rect.bottom)
  }

  // Runs a block once and hands its result or failure to the thread waiting on `completed`.
  private class StaTask<T>(
    private val block: () -> T,
  ) {
    val completed = CountDownLatch(1)

    private var value: T? = null
    private var failure: Throwable? = null

    fun run() {
      try {
        value = block()
      } catch (t: Throwable) {
        failure = t
      } finally {
        // In `finally` so the waiting thread is always released, even when `block` throws.
        completed.countDown()
      }
    }

    /**
     * Call only after `completed.await()`. The latch's count-down makes `value` and `failure`
     * written on the running thread visible here, which is why neither field is volatile.
     */
    fun finish(): T {
      failure?.let { throw it }
      // Unchecked because `value` is stored as `T?`. A block that legitimately returned null
      // yields null when `T` is nullable.
      @Suppress("UNCHECKED_CAST")
      return value as T
    }
  }
}
