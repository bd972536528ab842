/*
 * Holds app-wide animator settings as Compose state, so UI that reads them updates on change, and
 * persists most of them through PropertiesComponent. Stored values are read once at construction
 * and written back by setters and by the speed and module methods; pause state, the current
 * simulation and extra perf lines are kept in memory only. nextSimulation cycles through enabled
 * modules in enum order or at random.
 */
package com.intellij.bro.engine

import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.intellij.bro.BRO_PERF_STATS_KEY
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.components.Service
import kotlin.math.roundToInt

/**
 * Playback speed limits of the heuristic execution engine.
 */
private const val MIN_SPEED = 0.5f
private const val MAX_SPEED = 20f

/**
 * The [HeuristicExecutionEngine] class is the central controller for the IDE animator. It manages the state of which
 * [SimulationType] is currently active, handles playback controls (pause, speed), and remembers user preferences
 * like shuffle mode and module activation via [PropertiesComponent].
 */
@Service(Service.Level.APP)
class HeuristicExecutionEngine {
  private val props = PropertiesComponent.getInstance()

  /**
   * Each flag is loaded from MODULE_PREFIX plus the enum name, defaulting to enabled unless listed
   * in disabledByDefault.
   */
  var activeModules: SnapshotStateMap<SimulationType, Boolean> = mutableStateMapOf<SimulationType, Boolean>().also {
    for (type in SimulationType.entries) {
      it[type] = props.getBoolean(MODULE_PREFIX + type.name, type !in disabledByDefault)
    }
  }

  /**
   * Starts on the first enabled entry in enum order, or BALL_BOUNCING if none is enabled; relies
   * on activeModules being initialized above.
   */
  private val currentSimulationState = mutableStateOf(SimulationType.entries.firstOrNull { activeModules[it] == true }
                                                        ?: SimulationType.BALL_BOUNCING)
  var currentSimulation: SimulationType by currentSimulationState

  private val isShuffleModeState = mutableStateOf(props.getBoolean(SHUFFLE_KEY, false))
  var isShuffleMode: Boolean
    get() = isShuffleModeState.value
    set(value) {
      isShuffleModeState.value = value
      props.setValue(SHUFFLE_KEY, value)
    }

  private val isPausedState = mutableStateOf(false)
  var isPaused: Boolean by isPausedState

  /**
   * Uses the same key as isBroPerfStatsEnabled, so toggling the overlay also switches perf logging
   * on or off.
   */
  private val showPerfOverlayState = mutableStateOf(props.getBoolean(BRO_PERF_STATS_KEY, false))
  var showPerfOverlay: Boolean
    get() = showPerfOverlayState.value
    set(value) {
      showPerfOverlayState.value = value
      props.setValue(BRO_PERF_STATS_KEY, value)
    }

  /**
   * Extra lines for the perf overlay supplied by visual modules.
   */
  private val perfExtraStatsState = mutableStateOf<Array<String>>(emptyArray())
  /**
   * Replace the whole array to publish new lines: state equality on arrays compares references, so
   * in-place edits go unnoticed.
   */
  var perfExtraStats: Array<String> by perfExtraStatsState

  private val useShaderLavaLampState = mutableStateOf(props.getBoolean(LAVA_LAMP_SHADER_KEY, true))
  var useShaderLavaLamp: Boolean
    get() = useShaderLavaLampState.value
    set(value) {
      useShaderLavaLampState.value = value
      props.setValue(LAVA_LAMP_SHADER_KEY, value, true)
    }

  private val playbackSpeedState = mutableFloatStateOf(props.getValue(SPEED_KEY)?.toFloatOrNull() ?: 1f)
  val playbackSpeed: Float get() = playbackSpeedState.floatValue
  /**
   * Reads as 0 while paused, so animations stop without losing the chosen speed.
   */
  val playbackSpeedValue: Float by derivedStateOf { if (isPaused) 0f else playbackSpeed }
  val playbackSpeedCanBeDecreased: Boolean by derivedStateOf { playbackSpeed > MIN_SPEED }
  val playbackSpeedCanBeIncreased: Boolean by derivedStateOf { playbackSpeed < MAX_SPEED }

  fun decreaseSpeed() {
    // Steps by 0.1 at or below 2 and by 1 above it; increaseSpeed steps by 1 from exactly 2, so
    // 2.0 goes up to 3.0 but down to 1.9.
    updatePlaybackSpeed(if (playbackSpeed <= 2f) playbackSpeed - 0.1f else playbackSpeed - 1f)
  }

  fun increaseSpeed() {
    updatePlaybackSpeed(if (playbackSpeed < 2f) playbackSpeed + 0.1f else playbackSpeed + 1f)
  }

  private fun updatePlaybackSpeed(speed: Float) {
    // Rounding to one decimal removes float drift from repeated 0.1 steps, e.g. 1.2999999 becomes
    // 1.3.
    val s = ((speed * 10).roundToInt() / 10f).coerceAtMost(MAX_SPEED)
    playbackSpeedState.floatValue = s
    props.setValue(SPEED_KEY, playbackSpeed.toString())
  }

  fun toggleModule(type: SimulationType, enabled: Boolean) {
    activeModules[type] = enabled
    props.setValue(MODULE_PREFIX + type.name, enabled, type !in disabledByDefault)
  }

  fun nextSimulation() {
    val availableSims = SimulationType.entries.filter { activeModules[it] == true }
    if (availableSims.isEmpty()) return
    // With one enabled module, writes a different entry and then the single one back, ending on
    // that module even if it was already current.
    if (availableSims.size == 1) {
      val single = availableSims[0]
      val other = SimulationType.entries.first { it != single }
      currentSimulation = other
      currentSimulation = single
      return
    }

    if (isShuffleMode) {
      val nextSim = availableSims
        .minus(currentSimulation)
        .randomOrNull() ?: availableSims.random()

      currentSimulation = nextSim
    }
    else {
      // A disabled current simulation gives index -1, so the first enabled one follows; with
      // enabled [A, C, D] and current D, (2 + 1) % 3 = 0 wraps to A.
      val currentIndex = availableSims.indexOf(currentSimulation)
      currentSimulation = availableSims[(currentIndex + 1) % availableSims.size]
    }
  }

  companion object {
    // Some simulations are disabled unless the user turned them on
    private val disabledByDefault = arrayOf(SimulationType.SPIDER_AND_FLY, SimulationType.WHITE_NOISE, SimulationType.DONUT)
    private const val SHUFFLE_KEY = "com.intellij.bro.shuffle"
    private const val SPEED_KEY = "com.intellij.bro.speed"
    private const val MODULE_PREFIX = "com.intellij.bro.module."
    private const val LAVA_LAMP_SHADER_KEY = "com.intellij.bro.lavaLamp.shader"
  }
}
