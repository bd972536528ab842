/*
 * Disposes a controller and returns any thrown exception as a failed Result instead of throwing
 * it.
 */
package com.intellij.bro.utils.video

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.disposeController(controller: ShortVideoWebSurfaceController): Result<Unit> =
  runCatching {
    controller.dispose()
  }
