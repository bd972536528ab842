package com.intellij.bro.simulations

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.intellij.bro.utils.SimulationColors
import com.intellij.bro.utils.copyTextToClipboard
import com.intellij.bro.utils.video.ShortVideoBrowserHost
import com.intellij.bro.utils.video.ShortVideoWebSurfaceDiagnostic
import com.intellij.bro.utils.video.ShortVideoWebSurfaceDiagnosticPresentation
import com.intellij.bro.utils.video.currentIdeAdditionalVideoTags
import com.intellij.ide.util.PropertiesComponent

/** How long each selected feed plays before the rotation moves on, in seconds of scaled time. */
internal const val FEED_SECONDS = 30f

private const val FEEDS_KEY = "com.intellij.bro.shortVideo.feeds"
private const val PLATFORM_KEY = "com.intellij.bro.shortVideo.platform"
private val DEFAULT_FEED_TAGS = listOf("programming", "coding", "softwareengineering")

private fun accentFor(index: Int) = SimulationColors.neonPalette[index % SimulationColors.neonPalette.size]

/** The built-in feeds: programming hashtags, then the ones that fit this IDE. */
internal fun defaultFeedEntries(): List<FeedEntry> =
  (DEFAULT_FEED_TAGS + currentIdeAdditionalVideoTags()).distinct().mapIndexed { index, tag -> FeedEntry(ShortVideoFeed(tag, accentFor(index))) }

/** The stored feed list and platform; a line per entry: tag, custom, selected. */
internal fun loadShortVideoPreferences(): ShortVideoPreferences {
  val props = PropertiesComponent.getInstance()
  val entries = props.getValue(FEEDS_KEY)?.lines()?.mapIndexedNotNull { index, line ->
    val fields = line.split('\t')
    fields.takeIf { it.size == 3 && it[0].isNotBlank() }?.let {
      FeedEntry(ShortVideoFeed(it[0], accentFor(index)), isCustom = it[1].toBoolean(), isSelected = it[2].toBoolean())
    }
  }
  return ShortVideoPreferences(
    entries?.takeIf { it.isNotEmpty() } ?: defaultFeedEntries(),
    ShortVideoPlatform.fromName(props.getValue(PLATFORM_KEY)) ?: ShortVideoPlatform.TIKTOK,
  )
}

internal fun saveShortVideoPreferences(preferences: ShortVideoPreferences) {
  val props = PropertiesComponent.getInstance()
  props.setValue(FEEDS_KEY, preferences.feedEntries.joinToString("\n") { "${it.feed.primaryTag}\t${it.isCustom}\t${it.isSelected}" })
  props.setValue(PLATFORM_KEY, preferences.selectedPlatform.name)
}

/** Makes the selected feed at [index] active from its start, moving a pin with it, and loads its page. */
private fun showSelectedFeed(
  browserHost: ShortVideoBrowserHost,
  selectedFeeds: List<FeedEntry>,
  playbackState: MutableState<ShortVideoPlaybackState>,
  activePlatform: MutableState<ShortVideoPlatform>,
  requestedPageUrl: MutableState<String>,
  index: Int,
) {
  val entry = selectedFeeds.getOrNull(index) ?: return
  val pinned = playbackState.value.pinnedFeedIndex >= 0
  playbackState.value = ShortVideoPlaybackState(activeFeedIndex = index, pinnedFeedIndex = if (pinned) index else -1)
  val url = activePlatform.value.landingUrl(entry.feed.primaryTag)
  requestedPageUrl.value = url
  browserHost.loadUrl(url, showLoadingState = true)
}

private fun activeTagOf(selectedFeeds: State<List<FeedEntry>>, playbackState: State<ShortVideoPlaybackState>): String? =
  selectedFeeds.value.getOrNull(playbackState.value.activeFeedIndex)?.feed?.primaryTag

/**
 * After the selection changed: the active feed [activeTag] stays active where it now stands, or the
 * feed that took its place starts; with nothing selected the playback resets.
 */
private fun keepActiveFeed(
  browserHost: ShortVideoBrowserHost,
  selectedFeeds: State<List<FeedEntry>>,
  playbackState: MutableState<ShortVideoPlaybackState>,
  activePlatform: MutableState<ShortVideoPlatform>,
  requestedPageUrl: MutableState<String>,
  activeTag: String?,
) {
  val selected = selectedFeeds.value
  val kept = selected.indexOfFirst { it.feed.primaryTag == activeTag }
  val state = playbackState.value
  when {
    kept >= 0 -> playbackState.value = state.copy(activeFeedIndex = kept, pinnedFeedIndex = if (state.pinnedFeedIndex >= 0) kept else -1)
    selected.isEmpty() -> playbackState.value = ShortVideoPlaybackState()
    else -> showSelectedFeed(browserHost, selected, playbackState, activePlatform, requestedPageUrl, state.activeFeedIndex.coerceAtMost(selected.lastIndex))
  }
}

/** Plays the entry at [index] of all entries, selecting it first when it was left out of the rotation. */
internal fun activateEntry(
  browserHost: ShortVideoBrowserHost,
  feedEntries: MutableState<List<FeedEntry>>,
  playbackState: MutableState<ShortVideoPlaybackState>,
  activePlatform: MutableState<ShortVideoPlatform>,
  requestedPageUrl: MutableState<String>,
  index: Int,
) {
  val entry = feedEntries.value.getOrNull(index) ?: return
  if (!entry.isSelected) {
    feedEntries.value = feedEntries.value.toMutableList().also { it[index] = entry.copy(isSelected = true) }
  }
  val selected = feedEntries.value.filter { it.isSelected }
  showSelectedFeed(browserHost, selected, playbackState, activePlatform, requestedPageUrl, selected.indexOfFirst { it.feed == entry.feed })
}

/** Includes the entry at [index] in the rotation or leaves it out. */
internal fun toggleEntrySelected(
  feedEntries: MutableState<List<FeedEntry>>,
  browserHost: ShortVideoBrowserHost,
  selectedFeeds: State<List<FeedEntry>>,
  playbackState: MutableState<ShortVideoPlaybackState>,
  requestedPageUrl: MutableState<String>,
  activePlatform: MutableState<ShortVideoPlatform>,
  index: Int,
) {
  val entry = feedEntries.value.getOrNull(index) ?: return
  val activeTag = activeTagOf(selectedFeeds, playbackState)
  feedEntries.value = feedEntries.value.toMutableList().also { it[index] = entry.copy(isSelected = !entry.isSelected) }
  keepActiveFeed(browserHost, selectedFeeds, playbackState, activePlatform, requestedPageUrl, activeTag)
}

/** Adds a hashtag (a leading # is dropped) or a URL as a custom feed and plays it; an existing one is played. */
internal fun addCustomEntry(
  browserHost: ShortVideoBrowserHost,
  feedEntries: MutableState<List<FeedEntry>>,
  playbackState: MutableState<ShortVideoPlaybackState>,
  activePlatform: MutableState<ShortVideoPlatform>,
  requestedPageUrl: MutableState<String>,
  platformOrUrl: String,
) {
  val input = platformOrUrl.trim().let { if (ShortVideoPlatform.isUrl(it)) it else it.removePrefix("#").trim() }
  if (input.isEmpty()) return
  val existing = feedEntries.value.indexOfFirst { it.feed.primaryTag.equals(input, ignoreCase = true) }
  if (existing < 0) {
    feedEntries.value += FeedEntry(ShortVideoFeed(input, accentFor(feedEntries.value.size)), isCustom = true)
  }
  activateEntry(browserHost, feedEntries, playbackState, activePlatform, requestedPageUrl, if (existing < 0) feedEntries.value.lastIndex else existing)
}

/** Removes the custom entry at [index]; built-in entries stay. */
internal fun deleteEntry(
  feedEntries: MutableState<List<FeedEntry>>,
  browserHost: ShortVideoBrowserHost,
  selectedFeeds: State<List<FeedEntry>>,
  playbackState: MutableState<ShortVideoPlaybackState>,
  requestedPageUrl: MutableState<String>,
  activePlatform: MutableState<ShortVideoPlatform>,
  index: Int,
) {
  if (feedEntries.value.getOrNull(index)?.isCustom != true) return
  val activeTag = activeTagOf(selectedFeeds, playbackState)
  feedEntries.value = feedEntries.value.filterIndexed { i, _ -> i != index }
  keepActiveFeed(browserHost, selectedFeeds, playbackState, activePlatform, requestedPageUrl, activeTag)
}

/** Shows the active feed's hashtag on [platform]. */
internal fun selectPlatform(
  activeFeed: ShortVideoFeed,
  browserHost: ShortVideoBrowserHost,
  activePlatform: MutableState<ShortVideoPlatform>,
  playbackState: MutableState<ShortVideoPlaybackState>,
  requestedPageUrl: MutableState<String>,
  platform: ShortVideoPlatform,
) {
  if (platform == activePlatform.value) return
  activePlatform.value = platform
  playbackState.value = playbackState.value.copy(activeFeedElapsedSeconds = 0f)
  val url = platform.landingUrl(activeFeed.primaryTag)
  requestedPageUrl.value = url
  browserHost.loadUrl(url, showLoadingState = true)
}

/** Jumps to the selected feed at [index]. */
internal fun onStorySegmentClick(
  browserHost: ShortVideoBrowserHost,
  selectedFeeds: State<List<FeedEntry>>,
  playbackState: MutableState<ShortVideoPlaybackState>,
  activePlatform: MutableState<ShortVideoPlatform>,
  requestedPageUrl: MutableState<String>,
  index: Int,
) = showSelectedFeed(browserHost, selectedFeeds.value, playbackState, activePlatform, requestedPageUrl, index)

/**
 * Plays the active feed for [seconds] more; past [FEED_SECONDS] the next selected feed starts. Returns
 * true when the last feed ended, so the rotation wrapped. A pinned feed stays and never ends.
 */
internal fun advanceFeedRotation(
  seconds: Float,
  browserHost: ShortVideoBrowserHost,
  selectedFeeds: State<List<FeedEntry>>,
  playbackState: MutableState<ShortVideoPlaybackState>,
  activePlatform: MutableState<ShortVideoPlatform>,
  requestedPageUrl: MutableState<String>,
): Boolean {
  val state = playbackState.value
  val count = selectedFeeds.value.size
  if (state.pinnedFeedIndex >= 0 || count == 0 || seconds <= 0f) return false
  val elapsed = state.activeFeedElapsedSeconds + seconds
  if (elapsed < FEED_SECONDS) {
    playbackState.value = state.copy(activeFeedElapsedSeconds = elapsed)
    return false
  }
  val next = state.activeFeedIndex + 1
  onStorySegmentClick(browserHost, selectedFeeds, playbackState, activePlatform, requestedPageUrl, next % count)
  return next >= count
}

/** Restarts a failed browser; otherwise the page is reloaded. */
internal fun shortVideoRefreshPlan(targetUrl: String, browserHost: ShortVideoBrowserHost) = ShortVideoRefreshPlan(
  refreshUrl = targetUrl,
  shouldRestartBrowser = browserHost.hasFailed || browserHost.diagnostic?.presentation == ShortVideoWebSurfaceDiagnosticPresentation.ERROR,
)

internal fun refreshPage(
  targetUrl: String,
  browserHost: ShortVideoBrowserHost,
  refreshAnimationToken: MutableIntState,
  requestedPageUrl: MutableState<String>,
) {
  refreshAnimationToken.intValue++
  val plan = shortVideoRefreshPlan(targetUrl, browserHost)
  requestedPageUrl.value = plan.refreshUrl
  if (plan.shouldRestartBrowser) browserHost.restart()
  browserHost.loadUrl(plan.refreshUrl, forceReload = true, showLoadingState = true)
}

/** Copies the page shown, else the page requested, else [fallbackTargetUrl], and asks for the confirmation. */
internal fun copyCurrentPageLink(
  browserHost: ShortVideoBrowserHost,
  fallbackTargetUrl: String,
  requestedPageUrl: MutableState<String>,
  showCopyLinkConfirmation: MutableState<Boolean>,
) {
  val url = browserHost.captureCurrentPageUrl()?.takeIf { it.isNotBlank() }
    ?: requestedPageUrl.value.takeIf { it.isNotBlank() }
    ?: fallbackTargetUrl
  copyTextToClipboard(url)
  showCopyLinkConfirmation.value = true
}

/** Adds the typed entry unless it is blank, then clears the field. */
internal fun commitAddTag(onAddEntry: (String) -> Unit, inputText: MutableState<String>) {
  if (inputText.value.isBlank()) return
  onAddEntry(inputText.value)
  inputText.value = ""
}

internal fun overlayModeFor(diagnostic: ShortVideoWebSurfaceDiagnostic?): ShortVideoDiagnosticOverlayMode = when (diagnostic?.presentation) {
  null -> ShortVideoDiagnosticOverlayMode.NONE
  ShortVideoWebSurfaceDiagnosticPresentation.STATUS -> ShortVideoDiagnosticOverlayMode.STATUS_CHIP
  else -> ShortVideoDiagnosticOverlayMode.ERROR_CARD
}
