/*
 * Rebuilds playback state from the chosen feeds and an optional saved snapshot. It finds the feed
 * whose tag matches the snapshot and falls back to the first feed. It resumes the saved page only
 * when the platform is unchanged and pins the feed only in infinite mode.
 */
package com.intellij.bro.simulations

fun restoreShortVideoSession(
    selectedFeeds: List<ShortVideoRestorableFeed>,
    activePlatformName: String,
    sessionSnapshot: ShortVideoFeedSessionSnapshot?,
): ShortVideoSessionRestoreResult {
    // With no feeds there is nothing to index, so the result is the default state and no page URL.
    if (selectedFeeds.isEmpty()) {
        return ShortVideoSessionRestoreResult(
            playbackState = ShortVideoPlaybackState(),
            requestedPageUrl = null,
        )
    }

    // This is null when there is no snapshot, no saved tag, or no feed with that tag;
    // indexOfFirst's -1 is turned into null here.
    val restoredIndex = sessionSnapshot?.lastPrimaryTag?.let { restoredTag ->
        selectedFeeds.indexOfFirst { it.primaryTag == restoredTag }.takeIf { it >= 0 }
    }
    val activeFeedIndex = restoredIndex ?: 0
    val activeFeedLandingUrl = selectedFeeds[activeFeedIndex].landingUrl
    val requestedPageUrl = when {
        // A non-null restoredIndex means a snapshot exists. For example, with tags [a, b], a saved
        // tag of b, the same platform and a saved page X, the index is 1 and the URL is X.
        restoredIndex != null && sessionSnapshot.platformNameAtCapture == activePlatformName ->
            sessionSnapshot.lastPageUrl ?: activeFeedLandingUrl

        else -> activeFeedLandingUrl
    }

    return ShortVideoSessionRestoreResult(
        playbackState = ShortVideoPlaybackState(
            activeFeedIndex = activeFeedIndex,
            pinnedFeedIndex = if (restoredIndex != null && sessionSnapshot.infiniteMode) {
                activeFeedIndex
            } else {
                -1
            },
        ),
        requestedPageUrl = requestedPageUrl,
    )
}
