/*
 * Builds the header's action strip, wiring a remembered platform-selection callback and a
 * tag-expansion toggle into HeaderActionStrip.
 */
package com.intellij.bro.simulations

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.intellij.bro.utils.video.ShortVideoBrowserHost

@Composable
internal fun HeaderActionContent(
    activeFeed: ShortVideoFeed,
    browserHost: ShortVideoBrowserHost,
    activePlatform: MutableState<ShortVideoPlatform>,
    playbackState: MutableState<ShortVideoPlaybackState>,
    requestedPageUrl: MutableState<String>,
    areTagsExpanded: MutableState<Boolean>,
) {
    // Keyed on activeFeed and browserHost, so the SelectPlatformCallback is rebuilt only when one
    // of them changes. The three state holders are captured from the composition that built it.
    val selectPlatform = remember(activeFeed, browserHost) {
        SelectPlatformCallback(
            activeFeed,
            browserHost,
            activePlatform,
            playbackState,
            requestedPageUrl,
        )
    }
    // Reading activePlatform.value here subscribes this composable, so a platform change
    // recomposes the strip. The tag lambda flips areTagsExpanded on each tap, for example from
    // false to true.
    HeaderActionStrip(
        activePlatform = activePlatform.value,
        onPlatformSelected = selectPlatform,
        onToggleTags = { areTagsExpanded.value = !areTagsExpanded.value },
    )
}
