/*
 * Binds selectPlatform to one feed, one browser host and three state holders as a
 * (ShortVideoPlatform) -> Unit. HeaderActionContent remembers an instance and hands it to
 * HeaderActionStrip as onPlatformSelected.
 */
package com.intellij.bro.simulations

import androidx.compose.runtime.MutableState
import com.intellij.bro.utils.video.ShortVideoBrowserHost

internal class SelectPlatformCallback(
    private val activeFeed: ShortVideoFeed,
    private val browserHost: ShortVideoBrowserHost,
    private val activePlatform: MutableState<ShortVideoPlatform>,
    private val playbackState: MutableState<ShortVideoPlaybackState>,
    private val requestedPageUrl: MutableState<String>,
) : (ShortVideoPlatform) -> Unit {
    /**
     * Only the chosen platform varies per call. activeFeed is the one given at construction, so
     * switching feeds needs a new instance.
     */
    override fun invoke(platform: ShortVideoPlatform) {
        selectPlatform(
            activeFeed = activeFeed,
            browserHost = browserHost,
            activePlatform = activePlatform,
            playbackState = playbackState,
            requestedPageUrl = requestedPageUrl,
            platform = platform,
        )
    }
}
