/*
 * After one frame, marks the matching animated feed entry as visible.
 */
package com.intellij.bro.simulations

import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.withFrameNanos

internal suspend fun markFeedEntryAnimated(animatedEntries: SnapshotStateList<AnimatedFeedEntry>, entry: FeedEntry) {
  // Wait one frame before updating the inserted entry.
  withFrameNanos {}
  // Entries are matched by primary tag and only the first match changes; with no match, the list
  // is left untouched.
  val insertedIndex = animatedEntries.indexOfFirst { it.entry.feed.primaryTag == entry.feed.primaryTag }
  if (insertedIndex >= 0) {
    animatedEntries[insertedIndex] = animatedEntries[insertedIndex].copy(visible = true)
  }
}
