package com.intellij.bro.simulations

/**
 * Pairs the stored feed entries with the selected platform.
 */
internal data class ShortVideoPreferences(
    val feedEntries: List<FeedEntry>,
    val selectedPlatform: ShortVideoPlatform,
)
