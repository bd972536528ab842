package com.intellij.bro.simulations

/** A feed entry with enter animation state. */
internal data class AnimatedFeedEntry(
  val entry: FeedEntry,
  val visible: Boolean = true,
)
