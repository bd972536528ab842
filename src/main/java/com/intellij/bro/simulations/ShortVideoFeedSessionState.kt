/*
 * Declares how to read, replace and partly update one stored feed session snapshot.
 */
package com.intellij.bro.simulations

interface ShortVideoFeedSessionState {
  fun snapshot(): ShortVideoFeedSessionSnapshot
  fun save(snapshot: ShortVideoFeedSessionSnapshot)
  fun captureLastPageUrl(lastPageUrl: String?)
}
