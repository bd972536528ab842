/*
 * Pairs a feed with custom and selected flags; data class equality compares all three fields.
 */
package com.intellij.bro.simulations

internal data class FeedEntry(
  val feed: ShortVideoFeed,
  val isCustom: Boolean = false,
  val isSelected: Boolean = true,
)
