/*
 * Plays hashtag feeds in an embedded browser one after another, driven by a per-frame timer. The
 * stored feed entries and platform are loaded once, and the selected feeds are derived from them.
 * The restored session supplies the starting playback state and page. A frame loop then hands
 * scaled elapsed time to advanceFeedRotation, which moves through the selected feeds and loads
 * their pages. All feed, platform, playback and URL state lives in remembered MutableStates that
 * the action helpers and callbacks write. Effects persist preferences when the entry list or
 * platform changes, and save the session when the active tag, pin, platform or requested URL
 * changes. The native browser is hidden whenever the settings, the tag panel or an error card has
 * to paint over it.
 */
package com.intellij.bro.simulations

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.intellij.bro.BroBundle
import com.intellij.bro.utils.SimulationColors
import com.intellij.bro.utils.video.ShortVideoBrowserHost
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.jetbrains.jewel.foundation.theme.LocalContentColor
import org.jetbrains.jewel.ui.component.ActionButton
import org.jetbrains.jewel.ui.component.Checkbox
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.Text

/**
 * Hashtag feeds of TikTok, Instagram or YouTube in the embedded web view, played one after another
 * like stories. The last feed ending calls [onCycleComplete]; a pinned feed never ends.
 */
@Composable
internal fun ShortVideoFeedSimulation(
  playbackSpeed: Float,
  browserHost: ShortVideoBrowserHost,
  shortVideoSessionState: ShortVideoFeedSessionState?,
  showSettings: Boolean,
  onCycleComplete: () -> Unit = {},
) {
  // The frame loop below is launched once and never restarts, so it reads the newest speed and
  // callback through these delegates instead of the values captured at launch.
  val currentPlaybackSpeed by rememberUpdatedState(playbackSpeed)
  val currentOnCycleComplete by rememberUpdatedState(onCycleComplete)

  // The properties store is read once per lifetime of this composable; later edits go through
  // feedEntries and activePlatform, not back into this object.
  val preferences = remember { loadShortVideoPreferences() }
  val feedEntries = remember { mutableStateOf(preferences.feedEntries) }
  // derivedStateOf recomputes on read after feedEntries changes, so the toggle and delete helpers,
  // reading it right after writing feedEntries, already see the new selection.
  val selectedFeeds = remember { derivedStateOf { feedEntries.value.filter { it.isSelected } } }
  val activePlatform = remember { mutableStateOf(preferences.selectedPlatform) }
  // The last hashtag, pin and page of this project come back when the screen does.
  val restored = remember {
    // Each selected tag is passed along with the page it would load on the stored platform;
    // without a session holder the snapshot argument is null.
    restoreShortVideoSession(
      selectedFeeds.value.map { ShortVideoRestorableFeed(it.feed.primaryTag, activePlatform.value.landingUrl(it.feed.primaryTag)) },
      activePlatform.value.name,
      shortVideoSessionState?.snapshot(),
    )
  }
  // Holds the active index, the pin index (-1 when unpinned) and the elapsed seconds;
  // advanceFeedRotation rewrites it on every frame while unpinned, with at least one feed selected
  // and positive scaled time.
  val playbackState = remember { mutableStateOf(restored.playbackState) }
  // An empty string stands for "no page requested yet"; the frame loop only loads a restored page
  // when this is non-blank.
  val requestedPageUrl = remember { mutableStateOf(restored.requestedPageUrl ?: "") }
  // Counter that refreshPage increments on each refresh.
  val refreshAnimationToken = remember { mutableIntStateOf(0) }
  val showCopyLinkConfirmation = remember { mutableStateOf(false) }
  val areTagsExpanded = remember { mutableStateOf(false) }

  // The timer writes the playback state every frame; the screen reads only what changes with a feed.
  val activeFeedIndex by remember { derivedStateOf { playbackState.value.activeFeedIndex } }
  // Derived, so the header recomposes only when the pin turns on or off, not on every elapsed-time
  // write.
  val pinned by remember { derivedStateOf { playbackState.value.pinnedFeedIndex >= 0 } }
  // When the active index is out of range, for example with nothing selected, the first entry of
  // the whole list supplies the header.
  val activeEntry = selectedFeeds.value.getOrNull(activeFeedIndex) ?: feedEntries.value.firstOrNull()
  // With no entries at all, a placeholder feed in steel blue keeps the header text and accent
  // defined.
  val activeFeed = activeEntry?.feed ?: ShortVideoFeed("", SimulationColors.steelBlue)
  // Refresh and copy-link use this URL as their target or fallback.
  val activeFeedLandingUrl = activePlatform.value.landingUrl(activeFeed.primaryTag)

  // Runs once for the composable's lifetime: it reloads the restored page, then ticks the rotation
  // on every frame.
  LaunchedEffect(Unit) {
    if (requestedPageUrl.value.isNotBlank()) browserHost.loadUrl(requestedPageUrl.value, showLoadingState = true)
    // The first frame's timestamp seeds lastNanos, so the first delta is one frame long rather
    // than the whole time since the clock's origin.
    var lastNanos = withFrameNanos { it }
    while (true) {
      // The nanosecond gap is converted to seconds and capped at 0.1, so after a stall a feed
      // advances at most 0.1 s before the speed factor. At 60 fps the gap is about 16,666,667 ns,
      // or 0.0167 s; at speed 2 the rotation gets 0.033 s.
      withFrameNanos { nanos ->
        val dt = ((nanos - lastNanos) / 1_000_000_000f).coerceAtMost(0.1f)
        lastNanos = nanos
        // True comes back only when the last selected feed runs out and index 0 starts. For
        // example, with 3 feeds, active index 2 and 29.99 s elapsed plus 0.02 s: next is 3, feed 3
        // % 3 = 0 is shown, and 3 >= 3 returns true.
        if (advanceFeedRotation(dt * currentPlaybackSpeed, browserHost, selectedFeeds, playbackState, activePlatform, requestedPageUrl)) {
          currentOnCycleComplete()
        }
      }
    }
  }
  // Keyed on the list and platform values, so each edit relaunches this and writes the whole list
  // and platform again.
  LaunchedEffect(feedEntries.value, activePlatform.value) {
    saveShortVideoPreferences(ShortVideoPreferences(feedEntries.value, activePlatform.value))
  }
  // The snapshot stores the active tag, not an index, along with the pin flag, the requested URL
  // (null when blank) and the platform name; elapsed-time writes do not relaunch it.
  LaunchedEffect(activeFeed.primaryTag, pinned, activePlatform.value, requestedPageUrl.value) {
    shortVideoSessionState?.save(
      ShortVideoFeedSessionSnapshot(activeFeed.primaryTag, pinned, requestedPageUrl.value.ifBlank { null }, activePlatform.value.name),
    )
  }
  // The disposer is recreated whenever the session holder or browser host instance changes.
  DisposableEffect(shortVideoSessionState, browserHost) { SessionDisposer(shortVideoSessionState, browserHost) }
  // Shown for 1.5 s and then hidden; setting it to true again while it is already true does not
  // change the key, so the running delay is not restarted.
  LaunchedEffect(showCopyLinkConfirmation.value) {
    if (showCopyLinkConfirmation.value) {
      delay(1_500)
      showCopyLinkConfirmation.value = false
    }
  }

  // With nothing selected, the tag panel is where feeds are picked or added.
  val tagsShown = areTagsExpanded.value || selectedFeeds.value.isEmpty()
  // Read once, so the overlay mode, the surface and the error card all use the same diagnostic in
  // this pass.
  val diagnostic = browserHost.diagnostic
  // A STATUS presentation gives only a chip and no diagnostic gives nothing; any other
  // presentation hides the browser behind an error card.
  val showsErrorCard = overlayModeFor(diagnostic) == ShortVideoDiagnosticOverlayMode.ERROR_CARD
  // The native view would paint over the settings dialog, the tag panel and the error card, so it hides
  // behind them and keeps its page.
  val visibility = if (showSettings || tagsShown || showsErrorCard) EmbeddedBrowserVisibilityState.HIDDEN_PRESERVE_SESSION else EmbeddedBrowserVisibilityState.VISIBLE

  Box(Modifier.fillMaxSize()) {
    Column(Modifier.fillMaxSize()) {
      Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(activeFeed.displayPrimaryTag, Modifier.weight(1f), maxLines = 1, style = TextStyle(color = activeFeed.accent, fontWeight = FontWeight.Bold))
        // remember(activeFeed) rebuilds the callback when the active feed changes, so a platform
        // switch loads the current tag.
        HeaderActionStrip(
          activePlatform = activePlatform.value,
          onPlatformSelected = remember(activeFeed) { SelectPlatformCallback(activeFeed, browserHost, activePlatform, playbackState, requestedPageUrl) },
          onToggleTags = { areTagsExpanded.value = !areTagsExpanded.value },
        )
      }
      Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // The handler is remembered without keys because every state holder passed in is the same
        // object for the composable's whole lifetime.
        StorySegments(
          selectedCount = selectedFeeds.value.size,
          playbackStateHolder = playbackState,
          onSegmentClick = remember { storySegmentClickHandler(browserHost, selectedFeeds, playbackState, activePlatform, requestedPageUrl) },
          modifier = Modifier.weight(1f),
        )
        // Pinning stores the current active index; while pinned, advanceFeedRotation returns
        // early, the elapsed time freezes and the active segment shows as full.
        ActionButton(onClick = {
          val state = playbackState.value
          playbackState.value = state.copy(pinnedFeedIndex = if (pinned) -1 else state.activeFeedIndex)
        }) { Text(BroBundle.message(if (pinned) "short.video.unpin" else "short.video.pin"), maxLines = 1) }
        // A new callback is built on each recomposition, carrying the current landing URL as its
        // target.
        ActionButton(onClick = RefreshPageCallback(activeFeedLandingUrl, browserHost, refreshAnimationToken, requestedPageUrl)) {
          Text(BroBundle.message("short.video.refresh"), maxLines = 1)
        }
        ActionButton(onClick = CopyPageLinkCallback(browserHost, activeFeedLandingUrl, requestedPageUrl, showCopyLinkConfirmation)) {
          Text(BroBundle.message("short.video.copy.link"), maxLines = 1)
        }
      }
      Box(Modifier.fillMaxWidth().weight(1f).padding(8.dp)) {
        // The web content is hidden, not removed, whenever visibility is HIDDEN_PRESERVE_SESSION,
        // so the loaded page survives behind the overlays.
        browserHost.Surface(
          accent = activeFeed.accent,
          showStatusPill = true,
          shouldShowEmbeddedContent = visibility == EmbeddedBrowserVisibilityState.VISIBLE,
          diagnostic = diagnostic,
        )
        // showsErrorCard already implies a diagnostic; the null check is there so the compiler
        // smart-casts it for the text below.
        if (showsErrorCard && diagnostic != null) {
          Column(
            Modifier.align(Alignment.Center).padding(24.dp).background(Color.Black.copy(alpha = 0.8f), RoundedCornerShape(12.dp)).padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
          ) {
            Text(diagnostic.summary, style = TextStyle(color = SimulationColors.loseRed, fontWeight = FontWeight.Bold))
            Text(diagnostic.details, maxLines = 6, style = TextStyle(color = Color.White, fontSize = 11.sp))
            DefaultButton(onClick = RefreshPageCallback(activeFeedLandingUrl, browserHost, refreshAnimationToken, requestedPageUrl)) {
              Text(BroBundle.message("short.video.refresh"))
            }
          }
        }
        // Drawn over the browser surface at the bottom until the effect above clears the flag.
        if (showCopyLinkConfirmation.value) {
          Text(
            BroBundle.message("short.video.link.copied"),
            Modifier.align(Alignment.BottomCenter).padding(16.dp).background(Color.Black.copy(alpha = 0.75f), RoundedCornerShape(12.dp))
              .padding(horizontal = 12.dp, vertical = 6.dp),
            style = TextStyle(color = SimulationColors.winGreen),
          )
        }
      }
    }

    // The panel fades in over the whole screen; while nothing is selected it stays up whatever the
    // tags toggle says.
    AnimatedVisibility(tagsShown, Modifier.fillMaxSize(), enter = fadeIn(), exit = fadeOut()) {
      AnimatedFeedPanel(browserHost, selectedFeeds, feedEntries, playbackState, activeFeed, activePlatform, requestedPageUrl, areTagsExpanded)
    }
  }
}

/** One segment per selected feed; the active one fills with its progress. A click jumps to that feed. */
@Composable
private fun StorySegments(selectedCount: Int, playbackStateHolder: State<ShortVideoPlaybackState>, onSegmentClick: (Int) -> Unit, modifier: Modifier) {
  // The holder is read here, not by the caller, so only this row recomposes on each frame's
  // elapsed-time write.
  val playbackState = playbackStateHolder.value
  Row(modifier.height(16.dp), horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.CenterVertically) {
    repeat(selectedCount) { index ->
      val fill = when {
        // Segments before the active one are full and those after it are empty. The active segment
        // is full when pinned, and otherwise elapsed / 30 clamped to 0..1, so 12 s gives 0.4.
        index < playbackState.activeFeedIndex -> 1f
        index > playbackState.activeFeedIndex -> 0f
        playbackState.pinnedFeedIndex >= 0 -> 1f
        else -> (playbackState.activeFeedElapsedSeconds / FEED_SECONDS).coerceIn(0f, 1f)
      }
      // The full-height box is the click target; the grey track and the green fill are drawn on
      // top of each other inside it.
      Box(Modifier.weight(1f).fillMaxHeight().clickable { onSegmentClick(index) }, contentAlignment = Alignment.CenterStart) {
        Box(Modifier.fillMaxWidth().height(4.dp).background(Color.Gray.copy(alpha = 0.4f), RoundedCornerShape(2.dp)))
        // fillMaxWidth(fill) draws the progress as a fraction of the segment width.
        Box(Modifier.fillMaxWidth(fill).height(4.dp).background(SimulationColors.winGreen, RoundedCornerShape(2.dp)))
      }
    }
  }
}

/** The active feed's hashtag with the platform and close actions. */
@Composable
internal fun ActiveFeedContent(
  activeFeed: ShortVideoFeed,
  browserHost: ShortVideoBrowserHost,
  activePlatform: MutableState<ShortVideoPlatform>,
  playbackState: MutableState<ShortVideoPlaybackState>,
  requestedPageUrl: MutableState<String>,
  areTagsExpanded: MutableState<Boolean>,
) {
  Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
    Text(activeFeed.displayPrimaryTag, Modifier.weight(1f), maxLines = 1, style = TextStyle(color = activeFeed.accent, fontWeight = FontWeight.Bold))
    // The platform and tags actions receive the same shared state holders as the main screen.
    HeaderActionContent(activeFeed, browserHost, activePlatform, playbackState, requestedPageUrl, areTagsExpanded)
  }
}

/** A button per platform, the active one highlighted, and the tags button. */
@Composable
internal fun HeaderActionStrip(activePlatform: ShortVideoPlatform, onPlatformSelected: (ShortVideoPlatform) -> Unit, onToggleTags: () -> Unit) {
  Row(verticalAlignment = Alignment.CenterVertically) {
    // One button per enum entry, in declaration order; the active platform is drawn bold in green.
    ShortVideoPlatform.entries.forEach { platform ->
      ActionButton(onClick = { onPlatformSelected(platform) }) {
        val color = if (platform == activePlatform) SimulationColors.winGreen else LocalContentColor.current
        Text(platform.displayName, maxLines = 1, style = TextStyle(color = color, fontWeight = if (platform == activePlatform) FontWeight.Bold else null))
      }
    }
    // Toggles the tag panel through the caller's callback.
    ActionButton(onClick = onToggleTags) { Text(BroBundle.message("short.video.tags"), maxLines = 1) }
  }
}

/**
 * The feed list: [content] on top, then, when expanded, every entry with its rotation checkbox, the
 * delete button of custom ones and the field that adds one. [activeFeedIndex] counts the selected
 * entries; the callbacks take an index into [selectedFeeds], which holds all entries.
 */
@Composable
internal fun FeedSelectorPanel(
  selectedFeeds: List<FeedEntry>,
  isExpanded: Boolean,
  activeFeedIndex: Int,
  modifier: Modifier = Modifier,
  content: @Composable () -> Unit,
  trailingContent: (@Composable () -> Unit)?,
  onFeedSelected: (Int) -> Unit,
  onToggleFeed: (Int) -> Unit,
  onAddCustomUrl: (String) -> Unit,
  onDeleteFeed: (Int) -> Unit,
) {
  // activeFeedIndex counts only selected entries, so the tag is looked up after filtering; the
  // bold highlight below compares tags, not positions.
  val activeTag = selectedFeeds.filter { it.isSelected }.getOrNull(activeFeedIndex)?.feed?.primaryTag
  // A trailing copy of the input list, kept so that removed entries can fade out before they leave
  // it.
  val animatedEntries = remember { mutableStateListOf<AnimatedFeedEntry>() }
  // Removals scheduled later read the current key set through this holder, not the set captured
  // when they were launched.
  val latestEntryKeys = rememberUpdatedState(selectedFeeds.map { it.feed.primaryTag }.toSet())
  // Entries fade in when added and fade out before they leave the list.
  LaunchedEffect(selectedFeeds) {
    // A tag already known is updated in place and keeps its visible flag; a new tag is inserted
    // hidden at its input index, clamped to the current size, and a coroutine is launched for it.
    selectedFeeds.forEachIndexed { index, entry ->
      val at = animatedEntries.indexOfFirst { it.entry.feed.primaryTag == entry.feed.primaryTag }
      if (at >= 0) {
        animatedEntries[at] = animatedEntries[at].copy(entry = entry)
      } else {
        animatedEntries.add(index.coerceAtMost(animatedEntries.size), AnimatedFeedEntry(entry, visible = false))
        launch { markFeedEntryAnimated(animatedEntries, entry) }
      }
    }
    // toList takes a snapshot because replaceAll changes the list during the loop; only visible
    // entries that left the input are hidden here and get a delayed removal.
    animatedEntries.toList().filter { it.visible && it.entry.feed.primaryTag !in latestEntryKeys.value }.forEach { stale ->
      val key = stale.entry.feed.primaryTag
      animatedEntries.replaceAll { if (it.entry.feed.primaryTag == key) it.copy(visible = false) else it }
      launch { removeStaleFeedEntryAfterDelay(key, animatedEntries, latestEntryKeys) }
    }
  }

  Column(modifier.background(Color(0xFF202020)).padding(12.dp)) {
    CompositionLocalProvider(LocalContentColor provides Color.White) {
      Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.weight(1f)) { content() }
        trailingContent?.invoke()
      }
      if (isExpanded) {
        // weight(1f) gives the scrolling list the space left between the header row and the add
        // field.
        Column(Modifier.weight(1f).padding(vertical = 8.dp).verticalScroll(rememberScrollState())) {
          animatedEntries.forEach { animated ->
            key(animated.entry.feed.primaryTag) {
              AnimatedVisibility(animated.visible, enter = fadeIn(), exit = fadeOut()) {
                // The index is looked up in the current input; a fading entry that is no longer
                // there gets -1, and the guards make its checkbox, label and delete do nothing.
                val index = selectedFeeds.indexOfFirst { it.feed.primaryTag == animated.entry.feed.primaryTag }
                val feed = animated.entry.feed
                Row(verticalAlignment = Alignment.CenterVertically) {
                  Checkbox(checked = animated.entry.isSelected, onCheckedChange = { if (index >= 0) onToggleFeed(index) })
                  Text(
                    feed.displayPrimaryTag,
                    Modifier.weight(1f).clickable { if (index >= 0) onFeedSelected(index) }.padding(4.dp),
                    maxLines = 1,
                    style = TextStyle(color = feed.accent, fontWeight = if (feed.primaryTag == activeTag) FontWeight.Bold else null),
                  )
                  // Delete appears only on custom entries, the same ones deleteEntry accepts.
                  if (animated.entry.isCustom) {
                    ActionButton(onClick = { if (index >= 0) onDeleteFeed(index) }) { Text(BroBundle.message("short.video.delete"), maxLines = 1) }
                  }
                }
              }
            }
          }
        }
        AddTagField(onAddCustomUrl)
      }
    }
  }
}

/** The field that adds a hashtag or a URL; Enter or the button commits it. It takes the focus when shown. */
@Composable
private fun AddTagField(onAddEntry: (String) -> Unit) {
  val inputText = remember { mutableStateOf("") }
  val focusRequester = remember { FocusRequester() }
  // Focus is requested once each time the field enters composition, that is, each time the panel
  // expands.
  LaunchedEffect(Unit) { focusRequester.requestFocus() }
  Row(verticalAlignment = Alignment.CenterVertically) {
    // The key handler returns true, consuming the event, only for a key-down of Enter or
    // NumPadEnter, and commits the text then; every other key reaches the text field.
    BasicTextField(
      value = inputText.value,
      onValueChange = { inputText.value = it },
      modifier = Modifier.weight(1f).focusRequester(focusRequester)
        .onKeyEvent { event ->
          (event.type == KeyEventType.KeyDown && (event.key == Key.Enter || event.key == Key.NumPadEnter))
            .also { if (it) commitAddTagFromPanel(onAddEntry, inputText) }
        }
        .border(1.dp, Color.Gray, RoundedCornerShape(4.dp)).padding(6.dp),
      singleLine = true,
      textStyle = TextStyle(color = Color.White, fontSize = 13.sp),
      cursorBrush = SolidColor(Color.White),
      decorationBox = { field ->
        if (inputText.value.isEmpty()) Text(BroBundle.message("short.video.add.hint"), maxLines = 1, style = TextStyle(color = Color.Gray))
        field()
      },
    )
    Spacer(Modifier.width(8.dp))
    // The button commits through the same path as Enter.
    DefaultButton(onClick = { commitAddTagFromPanel(onAddEntry, inputText) }) { Text(BroBundle.message("short.video.add")) }
  }
}
