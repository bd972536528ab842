/*
 * Builds a controller on the IO dispatcher; runInterruptible makes coroutine cancellation
 * interrupt the blocking create call.
 */
package com.intellij.bro.utils.video

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

internal suspend fun createController(): ShortVideoWebSurfaceController =
  withContext(Dispatchers.IO) {
    runInterruptible {
      ShortVideoWebSurfaceController.create()
    }
  }
