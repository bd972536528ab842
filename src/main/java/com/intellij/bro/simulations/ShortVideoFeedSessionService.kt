/*
 * Keeps one project's latest feed session snapshot in a volatile field. save replaces it whole,
 * snapshot returns it, and captureLastPageUrl stores a copy with only the page URL changed.
 */
package com.intellij.bro.simulations

import com.intellij.openapi.components.Service

/** Holds the short-video feed session snapshot for a project. */
@Service(Service.Level.PROJECT)
class ShortVideoFeedSessionService : ShortVideoFeedSessionState {

  @Volatile
  private var currentSnapshot = ShortVideoFeedSessionSnapshot()

  override fun snapshot(): ShortVideoFeedSessionSnapshot {
    return currentSnapshot
  }

  override fun save(snapshot: ShortVideoFeedSessionSnapshot) {
    currentSnapshot = snapshot
  }

  override fun captureLastPageUrl(lastPageUrl: String?) {
    // A null URL keeps the stored URL instead of clearing it.
    if (lastPageUrl == null) return
    currentSnapshot = currentSnapshot.copy(lastPageUrl = lastPageUrl)
  }
}
