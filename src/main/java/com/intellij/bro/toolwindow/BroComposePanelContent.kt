/*
 * Builds the tool window's UI around an application-level engine service: a toolbar for pause,
 * speed, repeat, settings and next/restart, and a simulation area that shows the engine's current
 * simulation. BroComposePanelContent keeps three pieces of UI state: whether settings are shown,
 * the repeat flag and a restart counter. It passes them to SimulationDisplay. The restart counter
 * is bumped by the Restart button, by cycle completion when only the current module is enabled, or
 * by closing the settings dialog with a restart request. SimulationDisplay wraps the chosen
 * simulation in key(restartKey), so each bump discards that simulation's remembered state and
 * builds it fresh. SimulationDisplay also measures frame timing for an optional performance
 * overlay.
 */
package com.intellij.bro.toolwindow

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.intellij.bro.BroBundle
import com.intellij.bro.engine.HeuristicExecutionEngine
import com.intellij.bro.engine.SimulationType
import com.intellij.bro.simulations.BallBouncing
import com.intellij.bro.simulations.BrickBreaker
import com.intellij.bro.simulations.DonutSimulation
import com.intellij.bro.simulations.FruitNinjaStyleSlicing
import com.intellij.bro.simulations.LavaLampLiquid
import com.intellij.bro.simulations.ShortVideoFeedSessionService
import com.intellij.bro.simulations.ShortVideoFeedSimulation
import com.intellij.bro.simulations.SnakeSimulation
import com.intellij.bro.simulations.SortingAlgorithmVisualization
import com.intellij.bro.simulations.SpiderAndFlyAnimation
import com.intellij.bro.simulations.WhiteNoise
import com.intellij.bro.utils.Texts
import com.intellij.bro.utils.video.DesktopShortVideoBrowserHost
import com.intellij.icons.AllIcons
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import org.jetbrains.jewel.bridge.icon.fromPlatformIcon
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.ActionButton
import org.jetbrains.jewel.ui.component.Checkbox
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.Divider
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icon.IntelliJIconKey

@Composable
fun BroComposePanelContent(
    project: Project,
    modifier: Modifier = Modifier.fillMaxSize()
) {
    // The engine is looked up once per composition of this panel. Because it is an
    // application-level service, every panel shares the same pause state, speed, module set and
    // current simulation.
    val engine = remember { ApplicationManager.getApplication().getService(HeuristicExecutionEngine::class.java) }
    var showSettings by remember { mutableStateOf(false) }
    var repeat by remember { mutableStateOf(false) }
    // Only ever incremented. Its value matters only as the key that remounts the simulation in
    // SimulationDisplay.
    var restartKey by remember { mutableStateOf(0) }

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        Column(Modifier.fillMaxSize()) {
            // Toolbar row
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Left: playback controls
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Toggles the engine's pause flag. The icon and its description below are
                    // chosen from that same flag, so Resume is shown while paused.
                    ActionButton(
                        onClick = { engine.isPaused = !engine.isPaused },
                        enabled = true,
                    ) {
                        Icon(
                            key = IntelliJIconKey.fromPlatformIcon(if (engine.isPaused) AllIcons.Actions.Resume else AllIcons.Actions.Pause),
                            contentDescription = if (engine.isPaused) BroBundle.message("bro.panel.resume") else BroBundle.message("bro.panel.pause")
                        )
                    }
                    Spacer(Modifier.width(8.dp))
                    // Formats with the default locale, so a comma separator is possible and both
                    // suffixes are stripped. For example, 2.0 shows as "2" and 1.5 shows as "1.5"
                    // or "1,5".
                    val formattedSpeed = String.format("%.1f", engine.playbackSpeed)
                        .removeSuffix(".0").removeSuffix(",0")
                    Text(BroBundle.message("bro.panel.speed", formattedSpeed), maxLines = 1)
                    Spacer(Modifier.width(8.dp))
                    // Whether each button is enabled comes from the engine's own speed limits, so
                    // the panel never checks the range itself.
                    ActionButton(onClick = engine::decreaseSpeed, enabled = engine.playbackSpeedCanBeDecreased) { Text("-") }
                    ActionButton(onClick = engine::increaseSpeed, enabled = engine.playbackSpeedCanBeIncreased) { Text("+") }
                }

                // Right: settings + next/restart
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Repeat lives only in this panel. SimulationDisplay turns it into a no-op
                    // cycle callback, which keeps the current simulation running instead of
                    // advancing.
                    Checkbox(checked = repeat, onCheckedChange = { repeat = it })
                    Text(BroBundle.message("bro.panel.repeat"), maxLines = 1)
                    Spacer(Modifier.width(8.dp))

                    ActionButton(onClick = { showSettings = true }) { Text("\u2699") }
                    Spacer(Modifier.width(8.dp))

                    // Restart mode needs exactly one enabled module, and that module must be the
                    // current one. For example, if only SNAKE is enabled and SNAKE is showing, the
                    // button reads Restart and bumps restartKey. If the single enabled module is
                    // not the one showing, it reads Next and calls nextSimulation.
                    val enabledCount = SimulationType.entries.count { engine.activeModules[it] == true }
                    val isRestartMode = enabledCount == 1 && engine.activeModules[engine.currentSimulation] == true

                    ActionButton(onClick = { if (isRestartMode) restartKey++ else engine.nextSimulation() }) {
                        Text(
                            if (isRestartMode) BroBundle.message("bro.panel.restart")
                            else BroBundle.message("bro.panel.next"),
                            maxLines = 1
                        )
                    }
                }
            }

            Divider(Orientation.Horizontal)

            // Simulation area
            Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
                // Kept in enum order. Only emptiness and size are used below.
                val enabledSimulations = SimulationType.entries.filter { engine.activeModules[it] == true }

                // With no module enabled, no simulation is composed. The button instead re-enables
                // every SimulationType entry.
                if (enabledSimulations.isEmpty()) {
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(BroBundle.message("bro.panel.no.simulations"))
                        Spacer(Modifier.height(16.dp))
                        DefaultButton(onClick = {
                            SimulationType.entries.forEach { engine.toggleModule(it, true) }
                        }) {
                            Text(BroBundle.message("bro.panel.enable.all"))
                        }
                    }
                } else {
                    // Uses the same rule as the toolbar's restart mode to decide what a finished
                    // cycle does. It is remembered against the enabled count and the current
                    // module's flag, so the lambda is rebuilt only when those change.
                    val onCycleComplete: () -> Unit = remember(enabledSimulations.size, engine.activeModules[engine.currentSimulation]) {
                        if (enabledSimulations.size == 1 && engine.activeModules[engine.currentSimulation] == true) {
                            { restartKey++ }
                        } else {
                            { engine.nextSimulation() }
                        }
                    }

                    // showSettings is forwarded so the short video feed can react while the dialog
                    // is open.
                    SimulationDisplay(
                        project = project,
                        engine = engine,
                        repeat = repeat,
                        restartKey = restartKey,
                        onCycleComplete = onCycleComplete,
                        showPerfStats = engine.showPerfOverlay,
                        showSettings = showSettings
                    )
                }
            }
        }

        // The dialog is always composed, and isVisible controls whether it shows. On dismiss, a
        // true argument bumps restartKey, which rebuilds the running simulation after its settings
        // change.
        BroSettingsDialog(
            engine = engine,
            isVisible = showSettings,
            onDismiss = { restartSimulation ->
                showSettings = false
                if (restartSimulation) {
                    restartKey++
                }
            }
        )
    }
}

@Composable
fun SimulationDisplay(
    project: Project,
    engine: HeuristicExecutionEngine,
    modifier: Modifier = Modifier.fillMaxSize(),
    repeat: Boolean = false,
    restartKey: Int = 0,
    onCycleComplete: () -> Unit = {},
    showPerfStats: Boolean = false,
    showSettings: Boolean = false
) {
    // FPS tracking
    var lastFps by remember { mutableStateOf(0f) }
    // Rolling mean of the per-second FPS values in fpsSamples.
    var avgFps by remember { mutableStateOf(0f) }
    // A plain deque, not observable state. It holds at most the last ten per-second values, so
    // avgFps covers roughly the last ten seconds.
    val fpsSamples = remember { ArrayDeque<Float>() }
    val textMeasurer = rememberTextMeasurer()

    // Guard against zero-size viewport on first composition
    var viewportSize by remember { mutableStateOf(IntSize.Zero) }
    // Stays false until onSizeChanged reports a positive size, so simulations are never composed
    // into a zero-size box.
    val hasViewport = viewportSize.width > 0 && viewportSize.height > 0

    // Keyed on Unit, so this loop runs for the whole life of SimulationDisplay. It is not
    // restarted by restartKey or by a change of simulation.
    LaunchedEffect(Unit) {
        var fpsAccum = 0f; var fpsCount = 0; var fpsTimer = 0f
        // The first frame's timestamp becomes the baseline, so the first measured interval runs
        // frame to frame instead of from zero.
        var lastNanos = withFrameNanos { it }
        while (true) {
            withFrameNanos { nanos ->
                val dt = (nanos - lastNanos) / 1_000_000_000f
                lastNanos = nanos
                // Intervals under 1 ms or over 1 s, such as after the window was idle, are left
                // out of the average. lastNanos is still updated, so the next interval starts from
                // this frame.
                if (dt in 0.001f..1f) {
                    fpsAccum += 1f / dt; fpsCount++; fpsTimer += dt
                    // After about a second of counted frames, lastFps becomes the mean of the
                    // per-frame 1/dt values. For example, 60 frames of 1/60 s each give 60.
                    if (fpsTimer >= 1f) {
                        lastFps = if (fpsCount > 0) fpsAccum / fpsCount else 0f
                        fpsSamples.addLast(lastFps)
                        if (fpsSamples.size > 10) fpsSamples.removeFirst()
                        avgFps = if (fpsSamples.isNotEmpty()) fpsSamples.average().toFloat() else 0f
                        fpsAccum = 0f; fpsCount = 0; fpsTimer = 0f
                    }
                }
            }
        }
    }

    // With repeat on, simulations get a no-op, so they never signal completion. remember keeps
    // that lambda the same instance across recompositions.
    val effectiveOnCycleComplete: () -> Unit = if (repeat) remember { {} } else onCycleComplete

    Box(modifier.onSizeChanged { viewportSize = it }) {
        val currentSimulation = engine.currentSimulation
        // Clears the previous simulation's extra overlay lines whenever the current simulation
        // changes. Simulations that report stats refill them through onExtraStats.
        LaunchedEffect(currentSimulation) {
            engine.perfExtraStats = emptyArray()
        }

        if (hasViewport) {
         // When restartKey changes, everything inside is disposed and recreated. That resets the
         // simulation's remembered state and also recreates the short video browser host.
         key(restartKey) {
            when (engine.currentSimulation) {
                // Only this simulation and the lava lamp are given onExtraStats, so only they add
                // lines to the performance overlay.
                SimulationType.BALL_BOUNCING ->
                    BallBouncing(
                        playbackSpeed = engine.playbackSpeedValue,
                        onCycleComplete = effectiveOnCycleComplete,
                        onExtraStats = { engine.perfExtraStats = it }
                    )
                SimulationType.SORTING_ALGORITHM_VISUALIZATION ->
                    SortingAlgorithmVisualization(playbackSpeed = engine.playbackSpeedValue, onCycleComplete = effectiveOnCycleComplete)

                SimulationType.BRICK_BREAKER ->
                    BrickBreaker(playbackSpeed = engine.playbackSpeedValue, onCycleComplete = effectiveOnCycleComplete)

                SimulationType.FRUIT_NINJA_STYLE_SLICING ->
                    FruitNinjaStyleSlicing(playbackSpeed = engine.playbackSpeedValue, onCycleComplete = effectiveOnCycleComplete)

                // Lava lamp gets the raw callback plus repeat and applies repeat itself, unlike
                // the other simulations.
                SimulationType.LAVA_LAMP_LIQUID ->
                    LavaLampLiquid(
                        playbackSpeed = engine.playbackSpeedValue,
                        repeat = repeat,
                        useShaderVersion = engine.useShaderLavaLamp,
                        onCycleComplete = onCycleComplete,
                        onExtraStats = { engine.perfExtraStats = it },
                        onShaderUnavailable = {
                            engine.useShaderLavaLamp = false
                            engine.perfExtraStats = arrayOf("Render  Pixel Grid")
                        }
                    )

                SimulationType.SPIDER_AND_FLY ->
                    SpiderAndFlyAnimation(playbackSpeed = engine.playbackSpeedValue, onCycleComplete = effectiveOnCycleComplete)

                SimulationType.WHITE_NOISE ->
                    WhiteNoise(playbackSpeed = engine.playbackSpeedValue, onCycleComplete = effectiveOnCycleComplete)

                SimulationType.DONUT ->
                    DonutSimulation(playbackSpeed = engine.playbackSpeedValue, onCycleComplete = effectiveOnCycleComplete)

                SimulationType.SNAKE ->
                    SnakeSimulation(playbackSpeed = engine.playbackSpeedValue, onCycleComplete = effectiveOnCycleComplete)

                SimulationType.SHORT_VIDEO_FEED -> {
                    // The session service is per project, and it is re-fetched only if the project
                    // changes.
                    val shortVideoSessionState = remember(project) {
                        project.service<ShortVideoFeedSessionService>()
                    }
                    // A new host is created on each entry into this branch, including after a
                    // restartKey change.
                    val browserHost = remember { DesktopShortVideoBrowserHost() }

                    // The returned SimulationDisplayDisposable's dispose runs when this branch is
                    // left, when the key block is rebuilt, or when either key object changes.
                    DisposableEffect(browserHost, shortVideoSessionState) {
                        SimulationDisplayDisposable(shortVideoSessionState, browserHost)
                    }

                    ShortVideoFeedSimulation(
                        playbackSpeed = engine.playbackSpeedValue,
                        browserHost = browserHost,
                        shortVideoSessionState = shortVideoSessionState,
                        showSettings = showSettings,
                        onCycleComplete = effectiveOnCycleComplete
                    )
                }
            }
         }
        }

        // Performance overlay
        if (showPerfStats) {
            // Drawn after the simulation inside the same Box, so it paints on top of it.
            Canvas(Modifier.fillMaxSize()) {
                // Lines appear in this order: current FPS, average FPS, any extra stats from the
                // running simulation, and the canvas size in pixels.
                val statsText = buildList {
                    add(BroBundle.message("bro.panel.perf.fps", String.format("%.0f", lastFps)))
                    add(BroBundle.message("bro.panel.perf.avg.fps", String.format("%.1f", avgFps)))
                    addAll(engine.perfExtraStats)
                    add(BroBundle.message("bro.panel.perf.canvas", this@Canvas.size.width.toInt(), this@Canvas.size.height.toInt()))
                }.joinToString("\n")

                val style = TextStyle(color = androidx.compose.ui.graphics.Color.White, fontSize = 11.sp)
                val measured = textMeasurer.measure(statsText, style)
                val x = 12f
                // Anchors the text block's bottom 12 px above the canvas bottom, 12 px from the
                // left. For example, a height of 600 and text 80 px tall give y = 508.
                val y = size.height - measured.size.height - 12f

                // with(Texts) brings drawTextWithBackground into scope as an extension called
                // inside the Canvas draw scope.
                with(Texts) { drawTextWithBackground(measured, Offset(x, y)) }
            }
        }
    }
}
