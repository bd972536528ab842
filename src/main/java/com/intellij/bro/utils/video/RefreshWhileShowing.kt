package com.intellij.bro.utils.video

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlin.time.Duration.Companion.milliseconds

/** Polls the controller's content readiness while its external view is shown and neither ready nor failed. */
internal suspend fun refreshWhileShowing(ctrl: ShortVideoWebSurfaceController?) {
  var shouldRefresh = false
  while (true) {
    // A refresh runs only after a 250 ms wait, never on the first pass.
    if (shouldRefresh && ctrl != null) {
      withContext(Dispatchers.IO) { ctrl.refreshContentReady() }
      shouldRefresh = false
    }
    // Returns at once for a null controller; otherwise stops when the view is hidden, content is
    // ready, or loading failed.
    if (ctrl != null && ctrl.isShowingExternalView && !ctrl.isContentReady && !ctrl.hasFailed) {
      delay(250.milliseconds)
      shouldRefresh = true
    } else {
      return
    }
  }
}
