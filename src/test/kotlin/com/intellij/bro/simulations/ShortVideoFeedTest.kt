/*
 * Tests the short video feed's state functions against a recording browser host and plain Compose
 * state, then two screens through the Compose UI test runner. The feed list starts with a, b
 * (unselected), c and a custom d, so the selected feeds are a, c, d. Playback indexes into that
 * selected list. Each function updates the state holders and asks the host to load pages, and the
 * host records each load as a URL and force-reload pair.
 */
package com.intellij.bro.simulations

import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.intellij.bro.utils.video.ShortVideoBrowserHost
import com.intellij.bro.utils.video.ShortVideoWebSurfaceDiagnostic
import com.intellij.bro.utils.video.additionalVideoTagsForProduct
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ShortVideoFeedTest {
  /** Records what the screen asks of the browser. */
  private class RecordingHost : ShortVideoBrowserHost {
    /**
     * Each load is kept as its URL and forceReload flag; showLoadingState is not kept.
     */
    val loads = mutableListOf<Pair<String?, Boolean>>()
    var restarts = 0
    /**
     * This is what currentUrl reports: null, as if no page is shown, until a test sets it.
     */
    var pageUrl: String? = null
    override var hasFailed = false
    override val isShowing = true
    override val isReady = true
    override var diagnostic: ShortVideoWebSurfaceDiagnostic? = null
    /**
     * Holds the last shouldShowEmbeddedContent passed to Surface, and stays null until Surface is
     * composed.
     */
    var embeddedContentShown: Boolean? = null
    override fun loadUrl(url: String?, forceReload: Boolean, showLoadingState: Boolean) { loads += url to forceReload }
    override fun currentUrl() = pageUrl
    override fun resetFailure() = Unit
    override fun restart() { restarts++ }
    override fun dispose() = Unit
    @Composable
    override fun Surface(accent: Color, showStatusPill: Boolean, shouldShowEmbeddedContent: Boolean, diagnostic: ShortVideoWebSurfaceDiagnostic?) {
      embeddedContentShown = shouldShowEmbeddedContent
    }
  }

  private val host = RecordingHost()
  private fun entry(tag: String, selected: Boolean = true, custom: Boolean = false) = FeedEntry(ShortVideoFeed(tag, Color.Red), custom, selected)
  private val feedEntries = mutableStateOf(listOf(entry("a"), entry("b", selected = false), entry("c"), entry("d", custom = true)))
  /**
   * Recomputed from feedEntries, so toggles grow or shrink it; at first, index 0 is a, 1 is c and
   * 2 is d.
   */
  private val selectedFeeds = derivedStateOf { feedEntries.value.filter { it.isSelected } }
  private val playbackState = mutableStateOf(ShortVideoPlaybackState())
  private val platform = mutableStateOf(ShortVideoPlatform.TIKTOK)
  private val requestedPageUrl = mutableStateOf("")
  /**
   * Looks up the active index in the selected list, not in the full list.
   */
  private val activeTag get() = selectedFeeds.value[playbackState.value.activeFeedIndex].feed.primaryTag
  private val tiktok = "https://www.tiktok.com/tag/"

  private fun toggle(index: Int) = toggleEntrySelected(feedEntries, host, selectedFeeds, playbackState, requestedPageUrl, platform, index)
  private fun add(text: String) = addCustomEntry(host, feedEntries, playbackState, platform, requestedPageUrl, text)

  @Test
  fun `playing an entry selects it and loads its landing page`() {
    // Activating b, index 1 of the full list, selects it and loads its landing page without
    // forcing a reload.
    activateEntry(host, feedEntries, playbackState, platform, requestedPageUrl, 1)
    assertTrue(feedEntries.value[1].isSelected)
    assertEquals("b", activeTag)
    assertEquals("${tiktok}b", requestedPageUrl.value)
    assertEquals("${tiktok}b" to false, host.loads.last())
  }

  @Test
  fun `leaving feeds out keeps the active one, or moves to the feed in its place`() {
    // Story segment 1 of the selected list a, c, d is c.
    onStorySegmentClick(host, selectedFeeds, playbackState, platform, requestedPageUrl, 1)
    assertEquals("c", activeTag)
    // Toggling b selects it, which puts b before c; c stays active while its index shifts from 1
    // to 2.
    toggle(1)
    assertEquals("c", activeTag)
    assertEquals(2, playbackState.value.activeFeedIndex)
    // Toggling the active c drops it, so d takes its place at index 2 and its page loads.
    toggle(2)
    assertEquals("d", activeTag)
    assertEquals("${tiktok}d", host.loads.last().first)
  }

  @Test
  fun `a tag, a URL and a duplicate are added as they should, and a blank is not`() {
    // Trimming the padding and the # leaves the tag rust, which is added as a custom entry and
    // becomes active.
    add("  #rust ")
    assertEquals(ShortVideoFeed("rust", feedEntries.value.last().feed.accent), feedEntries.value.last().feed)
    assertTrue(feedEntries.value.last().isCustom)
    assertEquals("rust", activeTag)
    // A URL is used as given for the requested page.
    add("http://127.0.0.1:8080/page.html")
    assertEquals("http://127.0.0.1:8080/page.html", requestedPageUrl.value)
    val size = feedEntries.value.size
    // A matches the existing a regardless of case, so nothing is added but a becomes active; a
    // blank adds nothing.
    add("A")
    add("   ")
    assertEquals(size, feedEntries.value.size)
    assertEquals("a", activeTag)
  }

  @Test
  fun `only custom entries are deleted and the active feed is kept`() {
    // Making c active first shows that deletions keep it.
    onStorySegmentClick(host, selectedFeeds, playbackState, platform, requestedPageUrl, 1)
    // Entry 0 is a, which is not custom, so it stays.
    deleteEntry(feedEntries, host, selectedFeeds, playbackState, requestedPageUrl, platform, 0)
    assertEquals(4, feedEntries.value.size)
    // Entry 3 is the custom d; after it is gone, c is still active.
    deleteEntry(feedEntries, host, selectedFeeds, playbackState, requestedPageUrl, platform, 3)
    assertEquals(listOf("a", "b", "c"), feedEntries.value.map { it.feed.primaryTag })
    assertEquals("c", activeTag)
  }

  @Test
  fun `another platform shows the same tag there`() {
    // Switching to YouTube loads the same tag's YouTube page once; choosing the platform already
    // in use loads nothing.
    selectPlatform(ShortVideoFeed("a", Color.Red), host, platform, playbackState, requestedPageUrl, ShortVideoPlatform.YOUTUBE)
    assertEquals(ShortVideoPlatform.YOUTUBE, platform.value)
    assertEquals("https://www.youtube.com/hashtag/a/shorts", host.loads.single().first)
    selectPlatform(ShortVideoFeed("a", Color.Red), host, platform, playbackState, requestedPageUrl, ShortVideoPlatform.YOUTUBE)
    assertEquals(1, host.loads.size)
  }

  @Test
  fun `the rotation moves on after each feed, wraps after the last, and a pin holds it`() {
    // Each call adds the given seconds to the rotation clock and returns true only when the
    // rotation passes the last feed and wraps.
    val advance = { seconds: Float -> advanceFeedRotation(seconds, host, selectedFeeds, playbackState, platform, requestedPageUrl) }
    // A step that is not forward leaves the rotation where it is (a zero one would rewrite the same state).
    assertFalse(advance(-1f))
    assertEquals(ShortVideoPlaybackState(), playbackState.value)
    // FEED_SECONDS - 1 plus 2 more exceeds one feed's time, so a gives way to c without a wrap,
    // and both calls return false.
    assertFalse(advance(FEED_SECONDS - 1))
    assertFalse(advance(2f))
    assertEquals("c", activeTag)
    // The next full period moves to d, and the one after passes d and wraps to a, which is the
    // only call returning true.
    advance(FEED_SECONDS)
    assertTrue(advance(FEED_SECONDS))
    assertEquals("a", activeTag)
    // Pinned to feed 0, three periods leave it on a, with its time at 0 and the pin kept.
    playbackState.value = playbackState.value.copy(pinnedFeedIndex = 0)
    assertFalse(advance(FEED_SECONDS * 3))
    assertEquals(ShortVideoPlaybackState(0, 0f, 0), playbackState.value)
  }

  @Test
  fun `refresh reloads the page, and restarts a failed browser first`() {
    // Each refresh force-reloads the page and bumps the token by one, which is why it ends at 2.
    val token = mutableIntStateOf(0)
    refreshPage("${tiktok}a", host, token, requestedPageUrl)
    assertEquals(0, host.restarts)
    // With the host marked failed, refresh restarts it before loading.
    host.hasFailed = true
    refreshPage("${tiktok}a", host, token, requestedPageUrl)
    assertEquals(1, host.restarts)
    assertEquals(listOf("${tiktok}a" to true, "${tiktok}a" to true), host.loads)
    assertEquals(2, token.intValue)
  }

  @Test
  fun `copy link takes the page shown, else the page requested, else the landing page`() {
    val confirmation = mutableStateOf(false)
    val clipboard = { Toolkit.getDefaultToolkit().systemClipboard.getData(DataFlavor.stringFlavor) }
    // With no page shown and no requested page, the landing URL is copied and the confirmation is
    // set.
    copyCurrentPageLink(host, "landing", requestedPageUrl, confirmation)
    assertEquals("landing", clipboard())
    assertTrue(confirmation.value)
    // A requested page takes precedence over the landing page.
    requestedPageUrl.value = "requested"
    copyCurrentPageLink(host, "landing", requestedPageUrl, confirmation)
    assertEquals("requested", clipboard())
    // A page the host reports as shown takes precedence over both.
    host.pageUrl = "shown"
    copyCurrentPageLink(host, "landing", requestedPageUrl, confirmation)
    assertEquals("shown", clipboard())
  }

  @Test
  fun `landing URLs encode a tag and take a URL as it is`() {
    // A tag is percent-encoded into the path, so + becomes %2B, while a value that is already a
    // URL is returned unchanged.
    assertEquals("https://www.instagram.com/explore/tags/c%2B%2B/", ShortVideoPlatform.INSTAGRAM.landingUrl("c++"))
    assertEquals("file:/tmp/a.html", ShortVideoPlatform.YOUTUBE.landingUrl("file:/tmp/a.html"))
  }

  @Test
  fun `a session comes back with its feed, pin and page, the page only on its platform`() {
    val feeds = listOf(ShortVideoRestorableFeed("a", "la"), ShortVideoRestorableFeed("b", "lb"))
    val snapshot = ShortVideoFeedSessionSnapshot("b", infiniteMode = true, lastPageUrl = "page", platformNameAtCapture = "TIKTOK")
    // On the capture platform, feed b comes back at index 1, pinned because infinite mode was on,
    // along with the saved page.
    assertEquals(ShortVideoSessionRestoreResult(ShortVideoPlaybackState(1, 0f, 1), "page"), restoreShortVideoSession(feeds, "TIKTOK", snapshot))
    // On another platform the saved page is dropped and b's landing page is used.
    assertEquals("lb", restoreShortVideoSession(feeds, "YOUTUBE", snapshot).requestedPageUrl)
    // Without a snapshot, the default state comes back on the first feed's landing page.
    assertEquals(ShortVideoSessionRestoreResult(ShortVideoPlaybackState(), "la"), restoreShortVideoSession(feeds, "TIKTOK", null))
  }

  @Test
  fun `the IDE's product gives its extra tags, an unknown one the default`() {
    // A known product name gets its own tag list, and any other name gets java and kotlin.
    assertEquals(listOf("python", "django", "fastapi", "datascience"), additionalVideoTagsForProduct("PyCharm Professional"))
    assertEquals(listOf("java", "kotlin"), additionalVideoTagsForProduct("Unknown"))
  }

  @OptIn(ExperimentalTestApi::class)
  @Test
  fun `the tag panel's Tags button expands the tags, and collapses them again`() = runComposeUiTest {
    // The test owns this flag, so each click's effect is read from it directly.
    val tagsExpanded = mutableStateOf(false)
    setContent { HeaderActionContent(ShortVideoFeed("a", Color.Red), host, platform, playbackState, requestedPageUrl, tagsExpanded) }
    onNodeWithText("Tags").performClick()
    assertTrue(tagsExpanded.value)
    onNodeWithText("Tags").performClick()
    assertFalse(tagsExpanded.value)
  }

  @OptIn(ExperimentalTestApi::class)
  @Test
  fun `an unavailable web view shows its error card with Refresh and keeps the native view hidden`() = runComposeUiTest {
    // With this diagnostic set, the host reports the web view as unavailable.
    host.diagnostic = ShortVideoWebSurfaceDiagnostic("Webview unavailable", "WebKitGTK could not be loaded.")
    // The screen's frame loop never idles, so the clock only moves when asked.
    mainClock.autoAdvance = false
    setContent { ShortVideoFeedSimulation(1f, host, null, showSettings = false) }
    mainClock.advanceTimeBy(1_000)
    onNodeWithText("Webview unavailable").assertExists()
    // Refresh must appear twice, and the screen must tell the surface not to show embedded
    // content.
    onAllNodesWithText("Refresh").assertCountEquals(2)
    assertEquals(false, host.embeddedContentShown)
  }
}
