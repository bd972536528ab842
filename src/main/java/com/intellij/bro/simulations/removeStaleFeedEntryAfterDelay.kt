/*
 * Removes an animated feed entry after a short delay, unless its key has come back into the latest
 * key set.
 */
package com.intellij.bro.simulations

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.delay

internal suspend fun removeStaleFeedEntryAfterDelay(
  removedKey: String,
  animatedEntries: SnapshotStateList<AnimatedFeedEntry>,
  latestEntryKeys: State<Set<String>>,
) {
  delay(220.milliseconds)
  // The key set is read after the delay, so a key that was added back keeps its entry.
  if (latestEntryKeys.value.contains(removedKey)) {
    return
  }
  // Removes every entry with this primary tag, not just the first.
  animatedEntries.removeAll { it.entry.feed.primaryTag == removedKey }
}
