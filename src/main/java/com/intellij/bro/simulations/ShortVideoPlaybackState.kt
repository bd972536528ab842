/*
 * Holds the active feed index, seconds elapsed in it, and a pinned feed index that is -1 when none
 * is pinned.
 */
package com.intellij.bro.simulations

data class ShortVideoPlaybackState(
    val activeFeedIndex: Int = 0,
    val activeFeedElapsedSeconds: Float = 0f,
    val pinnedFeedIndex: Int = -1,
)
