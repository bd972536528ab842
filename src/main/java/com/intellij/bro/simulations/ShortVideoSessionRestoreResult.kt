/*
 * Bundles restored playback state with the page to load, which is null only when no feeds exist.
 */
package com.intellij.bro.simulations

data class ShortVideoSessionRestoreResult(
    val playbackState: ShortVideoPlaybackState,
    val requestedPageUrl: String?,
)
