package com.intellij.bro.simulations

/**
 * Private to this file; pairs the stored feed entries with the selected platform.
 */
private data class ShortVideoPreferences(
    val feedEntries: List<FeedEntry>,
    val selectedPlatform: ShortVideoPlatform,
)
