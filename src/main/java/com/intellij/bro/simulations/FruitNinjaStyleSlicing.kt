/*
 * Runs a self-playing fruit-slicing game on a Compose Canvas. A per-frame loop inside a
 * LaunchedEffect moves thrown fruits, bombs and debris, starts waves of throws by round, and steps
 * a bot cursor through IDLE, APPROACH and SWIPE. aiDecide picks a target and a swipe arc, and
 * checkSliceCollisions tests each frame's cursor segment, turning hit fruit into halves and juice
 * or setting off a bomb. All game state lives in remembered Compose state holders that are passed
 * by reference to these helpers and to drawFruitNinjaScene, so the loop and the drawing share the
 * same values. The game is won when the timer runs out and lost on three missed fruits or a fatal
 * bomb; after a 3.5 s outcome delay it reports the cycle and starts again.
 */
package com.intellij.bro.simulations

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import com.intellij.bro.utils.SimulationColors
import kotlin.math.PI
import kotlin.random.Random
import kotlin.Triple
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.rememberTextMeasurer
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.unit.IntSize
import kotlin.math.atan2
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.intellij.bro.BroBundle
import com.intellij.bro.utils.Texts
import com.intellij.bro.utils.drawTimerBar

// ---------------------------------------------------------------------------
//  Data model
// ---------------------------------------------------------------------------

private class Fruit(
    val kindIndex: Int,
    val emoji: String,
    val color: Color,
    var pos: Offset,
    var vel: Offset,
    val radius: Float,
    val rotSpeed: Float,
    var rot: Float = 0f,
    var sliced: Boolean = false,
    var isBomb: Boolean = false,
)


private class FruitHalf(
    val emoji: String,
    val color: Color,
    val size: Float,
    val isLeft: Boolean,
    var pos: Offset,
    var vel: Offset,
    var rot: Float,
    val rotSpeed: Float,
    val cutNormX: Float,
    val cutNormY: Float,
    var alpha: Float = 1f,
    val pulpTexture: PulpTexture? = null, // null when the half has no pulp texture
)

private class MidSlicePulp(
    var cx: Float,
    var cy: Float,
    val cutNormX: Float,   // unit normal pointing up/away from top-half flesh
    val cutNormY: Float,
    val halfSize: Float,
    var alpha: Float = 1f,
)

private class FlyingSword(
    var pos: Offset,
    var vel: Offset,
    var rot: Float,
    val rotSpeed: Float,
    var alpha: Float = 1f,
)

private class MarkedForSlice(val startAngle: Float, val sweepAngle: Float, val size: Float)

private class StreakPoint(val x: Float, val y: Float, var alpha: Float)

private class Burst(
    var x: Float, var y: Float,
    val vx: Float, val vy: Float,
    var life: Float,
    val hue: Float,
)

private class BGParticle(val x: Float, val y: Float, val sizePx: Float, val alpha: Float)

// ---------------------------------------------------------------------------
//  Fruit catalogue
// ---------------------------------------------------------------------------


private val FRUIT_DEFS = listOf(
    FruitDef("🍎", SimulationColors.fruitApple),
    FruitDef("🍊", SimulationColors.fruitOrange),
    FruitDef("🍋", SimulationColors.fruitLemon),
    FruitDef("🍇", SimulationColors.fruitGrape),
    FruitDef("🍓", SimulationColors.fruitStrawberry),
    FruitDef("🥭", SimulationColors.fruitMango),
    FruitDef("🍍", SimulationColors.fruitPineapple),
    FruitDef("🍑", SimulationColors.fruitPeach),
    FruitDef("🥕", SimulationColors.fruitOrange),
    FruitDef("🍌", SimulationColors.fruitBanana),
)

// ---------------------------------------------------------------------------
//  Game tuning
// ---------------------------------------------------------------------------

private const val GAME_DURATION = 60f
/**
 * Number of fruits that may fall off the bottom before the game is lost; the HUD also draws this
 * many hearts.
 */
private const val LIVES_START = 3
/**
 * Downward acceleration in px/s² for round 1 throws. Each object keeps the gravity it was spawned
 * with, so later changes only affect new throws.
 */
private const val GRAVITY_BASE = 900f
/**
 * Added to the running gravity each time a new wave starts, so round 5 throws fall at 900 + 4·25 =
 * 1000 px/s².
 */
private const val GRAVITY_INCREMENT = 25f
/**
 * Cursor speed in px/s while moving to the swipe start. aiDecide uses the same value to predict
 * when the cursor will reach a fruit.
 */
private const val CURSOR_SPEED = 1080f
/**
 * swipeT progress per scaled second. One swipe takes 1/5.4 ≈ 0.185 s at the base rate, and
 * aiDecide multiplies this by 1, 1.4 or 2.
 */
private const val SWIPE_ADVANCE = 5.4f
/**
 * Radius in px around a bomb's predicted apex. A fruit whose aim point lies inside it gets a score
 * penalty large enough that almost any other fruit is chosen first.
 */
private const val BOMB_EXCLUSION_DIST = 90f

// ---------------------------------------------------------------------------
//  Texture generation helpers
// ---------------------------------------------------------------------------

/** Build a cross-section pulp texture for an emoji whose cut starts at [cutStartDeg] and sweeps [sweepDeg]. */
private fun buildPulpTexture(rng: Random, cutStartDeg: Float, sweepDeg: Float): PulpTexture {
    // Radial fiber strands — 6..9 lines fanning from centre into the cut face
    val fiberCount = 6 + rng.nextInt(4)
    // Fibers are spaced evenly from cutStartDeg and stop one step short of the sweep's end. For
    // example, 6 fibers over 180° sit at 0°, 30°, … 150° from the start. Each angle is converted
    // to radians because the drawing code feeds it to cos and sin.
    val fiberAngles = (0 until fiberCount).map { i ->
        val deg = cutStartDeg + sweepDeg * (i.toFloat() / fiberCount)
        deg * PI.toFloat() / 180f
    }

    // Seed cavities — 8..14, scattered across the cut zone
    val cellCount = 8 + rng.nextInt(7)
    // Each cell is (angle in radians, distance as a fraction of the radius, half-size as a
    // fraction of the radius). Angles stay between 5% and 95% of the sweep so cells keep off the
    // straight cut edges.
    val cells = (0 until cellCount).map {
        val deg = cutStartDeg + sweepDeg * (0.05f + rng.nextFloat() * 0.90f)
        Triple(
            deg * PI.toFloat() / 180f,
            0.30f + rng.nextFloat() * 0.52f,          // distance fraction from centre
            0.028f + rng.nextFloat() * 0.032f,         // half-size fraction
        )
    }

    // Half-moon seeds — 2..4 within the cut zone
    val seedCount = 2 + rng.nextInt(3)
    // Seeds fall between 15% and 85% of the sweep. Their third value stays in degrees because the
    // drawing passes it straight to rotate.
    val seeds = (0 until seedCount).map {
        val deg = cutStartDeg + sweepDeg * (0.15f + rng.nextFloat() * 0.70f)
        Triple(
            deg * PI.toFloat() / 180f,
            0.15f + rng.nextFloat() * 0.42f,           // distance fraction from centre
            rng.nextFloat() * 360f,                     // base rotation offset in degrees
        )
    }

    // The layout depends only on rng, so the same seed always gives the same texture.
    // spawnSliceHalves gives each half its own freshly seeded Random.
    return PulpTexture(fiberAngles, cells, seeds)
}

/**
 * A **Fruit Ninja** simulation with ultra-fast sloppy picks.
 *
 * State machine:
 * - IDLE     : waiting between two slashes
 * - APPROACH : the cursor moves to the arc's starting point
 * - SWIPE    : the cursor crosses the arc, traced like a real ninja gesture
 *
 * Gravity grows each round.
 */
@Composable
fun FruitNinjaStyleSlicing(
    modifier: Modifier = Modifier,
    playbackSpeed: Float = 1f,
    onCycleComplete: () -> Unit = {}
) {
    // rememberUpdatedState lets the LaunchedEffect(Unit) loop, which never restarts, read the
    // latest speed and callback on every frame.
    val currentPlaybackSpeed by rememberUpdatedState(playbackSpeed)
    val currentOnCycleComplete by rememberUpdatedState(onCycleComplete)

    // ── Canvas state ───────────────────────────────────────────────────────────────
    val wState = remember { mutableFloatStateOf(500f) }
    // w and h start at 500 until onSizeChanged reports the real canvas size. Helpers receive
    // wState and hState themselves so they always read the current value.
    var w by wState
    val hState = remember { mutableFloatStateOf(500f) }
    var h by hState

    // ── Game state ─────────────────────────────────────────────────────────────
    val gameObjs        = remember { mutableStateListOf<GameObj>() }
    // Snapshot state lists make the Canvas redraw when entries are added or removed. The frame
    // loop removes debris lists' entries once their age reaches their lifetime.
    val sliceHalves     = remember { mutableStateListOf<SliceHalf>() }
    val juiceParticles  = remember { mutableStateListOf<JuiceParticle>() }
    val roundFlashes    = remember { mutableStateListOf<RoundFlash>() }
    val bombExplosions  = remember { mutableStateListOf<BombExplosion>() }

    // Stays PLAYING until the timer runs out (WIN), three fruits are missed, or a bomb hit returns
    // LOSE.
    val phaseState = remember { mutableStateOf(FnPhase.PLAYING) }
    var phase by phaseState
    val scoreState = remember { mutableIntStateOf(0) }
    var score by scoreState
    val missedFruitsState = remember { mutableIntStateOf(0) }
    var missedFruits by missedFruitsState
    // Starts at 1 and goes up once per wave. It raises bomb odds, shortens waves, adds throws per
    // wave and shortens the gaps between throws.
    var round            by remember { mutableIntStateOf(1) }
    // Counts down in scaled seconds, and only while the phase is PLAYING.
    val gameTimeLeftState = remember { mutableStateOf(GAME_DURATION) }
    var gameTimeLeft by gameTimeLeftState
    // Set to 3.5 on entering WIN or LOSE. When it reaches zero the loop calls onCycleComplete and
    // restarts.
    var outcomeTimer     by remember { mutableFloatStateOf(0f) }
    // Set to 0.55 by a bomb explosion, then faded to zero by the loop at 1/0.6 per second.
    val bombOverlayAlphaState = remember { mutableFloatStateOf(0f) }
    var bombOverlayAlpha by bombOverlayAlphaState

    // ── Bot state machine ───────────────────────────────────────────────────────
    // cursorX/Y  : current position of the slicing cursor
    // swipeFromX/Y : cursor position on the previous frame (start of the collision segment)
    // arcCx/Y    : centre of the swipe arc
    // arcAngStart/End : start and end angles of the swipe (a visibly sloppy pick)
    val aiPhaseState = remember { mutableStateOf(FnAiPhase.IDLE) }
    // Bot cursor phase. IDLE calls aiDecide, which switches to APPROACH; reaching the arc start
    // switches to SWIPE, and finishing the arc goes back to IDLE.
    var aiPhase by aiPhaseState
    val cursorXState = remember { mutableFloatStateOf(250f) }
    var cursorX by cursorXState
    val cursorYState = remember { mutableFloatStateOf(250f) }
    var cursorY by cursorYState
    val swipeFromXState = remember { mutableFloatStateOf(0f) }
    var swipeFromX by swipeFromXState
    val swipeFromYState = remember { mutableFloatStateOf(0f) }
    var swipeFromY by swipeFromYState
    val swipeTState = remember { mutableFloatStateOf(0f) }
    // Progress along the current swipe arc, from 0 to 1. The trail drawing uses it as the head
    // position.
    var swipeT by swipeTState
    val arcCxState = remember { mutableFloatStateOf(0f) }
    var arcCx by arcCxState
    val arcCyState = remember { mutableFloatStateOf(0f) }
    var arcCy by arcCyState
    val arcRState = remember { mutableFloatStateOf(150f) }
    // initialize sets this to 0. aiDecide sets it to 60–85 px before any swipe is drawn or moved
    // along.
    var arcR by arcRState
    val arcAngStartState = remember { mutableFloatStateOf(0f) }
    var arcAngStart by arcAngStartState
    val arcAngEndState = remember { mutableFloatStateOf(0f) }
    var arcAngEnd by arcAngEndState
    val aiCooldownState = remember { mutableFloatStateOf(0f) }
    // Seconds to wait in IDLE before calling aiDecide again. It is 0.1 s when there is nothing to
    // target, and 1–3 frames' worth after a swipe.
    var aiCooldown by aiCooldownState
    val currentSwipeSpeedState = remember { mutableFloatStateOf(SWIPE_ADVANCE) }
    // Swipe rate in swipeT units per second for the current swipe, set by aiDecide.
    var currentSwipeSpeed by currentSwipeSpeedState

    val sliceLineAgeState = remember { mutableFloatStateOf(1f) }
    // Scaled seconds since the current swipe began. It is set to 0 when the cursor reaches the arc
    // start, and the trail tail starts following the head once it passes 0.1 s.
    var sliceLineAge by sliceLineAgeState
    val aiLabelState = remember { mutableStateOf("") }
    // Written by aiDecide with the target's emoji and by checkSliceCollisions on a dodge. Its age
    // is reset to 0 on each write.
    var aiLabel by aiLabelState
    val aiLabelAgeState = remember { mutableFloatStateOf(1f) }
    var aiLabelAge by aiLabelAgeState

    // Shared measurer used by the scene drawing for emoji, HUD and overlay text.
    val textMeasurer = rememberTextMeasurer()

    // Resets everything the composable holds for a new game. The spawn counters are local to the
    // loop, so every caller must also reset gravity, roundTimer, throwTimer, throwsRemaining and
    // throwsIssued, as the outcome branch does.
    fun initialize() {
      gameObjs.clear()
      sliceHalves.clear()
      juiceParticles.clear()
      roundFlashes.clear()
      bombExplosions.clear()
    
      // Clearing the lists first and then setting PLAYING means a replay starts with an empty
      // field and no leftover debris.
      phase = FnPhase.PLAYING
      score = 0
      missedFruits = 0
      round = 1
      gameTimeLeft = GAME_DURATION
      outcomeTimer = 0f
      bombOverlayAlpha = 0f
      aiPhase = FnAiPhase.IDLE
    
      // The cursor is centred on the current size, which is zero until w and h are set.
      cursorX = w / 2f
      cursorY = h / 2f
      aiCooldown = 0f
      currentSwipeSpeed = SWIPE_ADVANCE
      sliceLineAge = 1f
      aiLabelAge = 1f
      arcCx = 0f
      arcCy = 0f
      arcR = 0f
      arcAngStart = 0f
      arcAngEnd = 0f
    }

    // throwIndex only decides whether a bomb is allowed. gravity is stored in the new object and
    // used for both its launch speed and its later fall.
    fun spawnObject(throwIndex: Int, gravity: Float) {
      // Spawn x stays inside the middle 70% of the w, between 15% and 85%.
      val x = w * 0.15f + Random.nextFloat() * w * 0.7f
      // Horizontal drift of up to ±75 px/s, so fruit can wander sideways while it rises.
      val vx = (Random.nextFloat() - 0.5f) * 150f
      // Fraction of the height, measured from the top, at which the object peaks: between 0.1 and
      // 0.7.
      val apexFrac = 0.1f + Random.nextFloat() * 0.6f
      // Objects start 50 below the bottom edge, and the apex lands between 10% and 70% of the h
      // from the top.
      val distToApex = (h + 50f) - (h * apexFrac)
      // Launch speed comes from v² = 2·g·d, so the object peaks at h·apexFrac. For example,
      // h 800 and apexFrac 0.5 give d = 850 − 400 = 450, and with gravity 1000 vy ≈ −949.
      // Negative y is upward.
      val vy = -sqrt(2f * gravity * distToApex)

      // Bomb probability grows with the round, capped at 12%; the first throw is never a bomb
      val isBomb = throwIndex > 0 && Random.nextFloat() < (0.05f + round * 0.0033f).coerceAtMost(0.12f)
      // throwIndex is the index within the current wave, so the first throw of every wave is a
      // fruit. Bombs have no FruitDef, and the drawing falls back to the bomb emoji. For example,
      // the odds are 0.0533 in round 1 and reach the 0.12 cap in round 21 (0.05 + 21·0.0033 =
      // 0.1193, then capped from round 22).
      val fruitDef = if (isBomb) null else FRUIT_DEFS.random()
      // On a 500×500 canvas the base radius is 36 px, so each object gets a radius between 46.8
      // and 64.8 px.
      val baseRadius = minOf(w, h) * 0.072f
      val radius = baseRadius * (1.3f + Random.nextFloat() * 0.5f)

      // Objects start 50 px below the bottom edge and are only counted as missed once they fall
      // past h + 80, so a rising object is not lost on its first frames.
      gameObjs += GameObj(
        x, h + 50f, vx, vy,
        rotation  = Random.nextFloat() * 360f,
        spinSpeed = (Random.nextFloat() - 0.5f) * 300f,
        isBomb, fruitDef, gravity, radius
      )
    }

    // ── Game loop ────────────────────────────────────────────────────────────
    LaunchedEffect(Unit) {
        // The loop resets state itself before the first frame, so a composable entering or
        // re-entering composition starts a fresh game.
        initialize()

        // Waits for one real frame timestamp so the first dt measures one frame rather than time
        // since some earlier clock value.
        var lastNanos = withFrameNanos { it }

        // Spawn timers (reset between game over and replay)
        var gravity       = GRAVITY_BASE
        var roundTimer    = 0f  // time since the last wave
        var throwTimer    = 0f  // time since the round's last throw
        // The first wave always has 3 throws. Later waves take their count from the round formula
        // below.
        var throwsRemaining = 3
        // Count of throws made in this wave, passed to spawnObject so the wave's first throw
        // cannot be a bomb.
        var throwsIssued  = 0

        while (true) {
            withFrameNanos { nanos ->
                val dt  = (nanos - lastNanos) / 1_000_000_000f
                lastNanos = nanos
                // Scales real time by the playback speed and caps the step at 0.05 s. A 0.1 s
                // stall at speed 1, or a normal 0.016 s frame at speed 4, both advance physics by
                // only 0.05 s, so objects cannot jump through the cursor or the floor.
                val eff = (dt * currentPlaybackSpeed).coerceAtMost(0.05f)

                // ── Debris physics ───────────────────────────────────────────
                sliceHalves.removeAll { half ->
                    half.age += eff
                    half.x   += half.vx * eff
                    half.y   += half.vy * eff
                    half.vy  += half.gravity * eff
                    half.rotation += half.spinSpeed * eff
                    half.age >= half.lifetime
                }

                // Juice uses a fixed 500 px/s² gravity, independent of the round's gravity.
                juiceParticles.removeAll { p ->
                    p.age += eff; p.x += p.vx * eff; p.y += p.vy * eff
                    p.vy += 500f * eff; p.age >= p.lifetime
                }

                // Flashes only age here. They carry no motion and are removed once their lifetime
                // ends.
                roundFlashes.removeAll { f -> f.age += eff; f.age >= f.lifetime }

                // Explosion debris falls at a fixed 400 px/s². Single debris pieces are never
                // removed on their own; they disappear with their explosion.
                bombExplosions.removeAll { e ->
                    e.age += eff
                    e.debris.forEach { d ->
                        d.age += eff; d.x += d.vx * eff; d.y += d.vy * eff; d.vy += 400f * eff
                    }
                    e.age >= e.lifetime
                }

                // These ages advance in every phase, so the last swipe trail keeps fading during
                // the outcome screen.
                sliceLineAge += eff
                aiLabelAge   += eff
                if (bombOverlayAlpha > 0f)
                    // 0.55 fades to zero in 0.55·0.6 ≈ 0.33 s of scaled time.
                    bombOverlayAlpha = (bombOverlayAlpha - eff / 0.6f).coerceAtLeast(0f)

                // Debris above updates in every phase. Game physics, spawning and the bot below
                // run only while PLAYING.
                when (phase) {
                    FnPhase.WIN, FnPhase.LOSE -> {
                        // The field stays frozen during the outcome countdown, with only debris
                        // and fades still moving.
                        outcomeTimer -= eff
                        if (outcomeTimer <= 0f) {
                            currentOnCycleComplete()
                            initialize()
                            // The loop-local spawn state has to be reset here because initialize
                            // cannot reach these locals.
                            gravity = GRAVITY_BASE; roundTimer = 0f; throwTimer = 0f
                            throwsRemaining = 3; throwsIssued = 0
                        }
                    }

                    FnPhase.PLAYING -> {
                        gameTimeLeft -= eff
                        if (gameTimeLeft <= 0f) {
                            // Winning only needs the timer to run out, whatever is still in
                            // flight. The early return skips physics, spawning and the bot for
                            // this frame.
                            gameTimeLeft = 0f; phase = FnPhase.WIN; outcomeTimer = 3.5f
                            return@withFrameNanos
                        }

                        // ── Object physics update ────────────────────────
                        val toRemove = mutableListOf<GameObj>()
                        // Dead objects are collected during iteration and removed afterwards,
                        // which keeps the list unchanged while forEach walks it.
                        gameObjs.forEach { obj ->
                            if (!obj.alive) { toRemove += obj; return@forEach }
                            // Velocity is updated before position here, unlike the debris update,
                            // so each step already uses this frame's gravity.
                            obj.vy += obj.gravity * eff
                            obj.x += obj.vx * eff; obj.y += obj.vy * eff
                            obj.rotation += obj.spinSpeed * eff
                            if (obj.y > h + 80f) {
                                obj.alive = false; obj.missed = true
                                // Bombs that fall off cost nothing. Each missed fruit costs one
                                // life, and the third sets LOSE, but the rest of this frame still
                                // runs.
                                if (!obj.isBomb) {
                                    missedFruits++
                                    if (missedFruits >= LIVES_START) { phase = FnPhase.LOSE; outcomeTimer = 3.5f }
                                }
                                toRemove += obj
                            }
                        }
                        // Removes objects sliced by an earlier swipe segment as well as objects
                        // that fell off the bottom.
                        gameObjs.removeAll(toRemove)

                        // ── Spawn by rounds ──────────────────────────────────
                        // Round timer: each wave lasts from ≈5.4 s down to 2.5 s, by difficulty
                        val roundDuration = maxOf(2.5f, (5500 - round * 120) / 1000f)
                        // Wave length is 5.38 s in round 1 and 4.3 s in round 10, and it reaches
                        // the 2.5 s floor at round 25.
                        roundTimer += eff

                        // A new wave only once the previous one is used up
                        if (roundTimer >= roundDuration && throwsRemaining == 0) {
                            // roundTimer keeps growing while throws remain. If a wave's throws
                            // outlast roundDuration, the next wave starts on the frame its last
                            // throw is made.
                            roundTimer = 0f
                            round++
                            gravity += GRAVITY_INCREMENT
                            // Round 2 gets 2 + 1 = 3 throws, round 5 gets 2 + 4 = 6, and from
                            // round 10 on the count stays at 10.
                            throwsRemaining = minOf(2 + (round * 0.8f).toInt(), 10)
                            throwsIssued = 0
                            // Queues a flash for the new round. It is aged and removed in the
                            // debris section above.
                            roundFlashes += RoundFlash(round)
                        }

                        // Quick throws within the round (never regular)
                        if (throwsRemaining > 0) {
                            // Round 1 allows up to 0.97 s between throws, and the floor of 0.15 s
                            // applies from round 29. The threshold is a fresh random value between
                            // 0.1 s and maxInterval on every frame, so a throw fires on the first
                            // frame where the accumulated time beats that frame's draw.
                            val maxInterval = maxOf(0.15f, (1000f - round * 30f) / 1000f)
                            throwTimer += eff
                            if (throwTimer >= Random.nextFloat() * (maxInterval - 0.1f) + 0.1f) {
                                throwTimer = 0f
                                // Passing throwsIssued before incrementing it makes index 0 the
                                // wave's first throw.
                                spawnObject(throwsIssued, gravity)
                                throwsIssued++
                                throwsRemaining--
                            }
                        }

                        // ── Bot Fruit Ninja FSM ───────────────────────────────
                        when (aiPhase) {
                            // Between swipes the cursor eases toward the canvas centre while the
                            // cooldown runs down.
                            FnAiPhase.IDLE -> {
                                aiCooldown -= eff

                                // Idle cursor: drifts toward the centre of the canvas
                                cursorX += (w / 2f - cursorX) * eff * 2f
                                // Closes 2·eff of the remaining gap each frame. At a 0.016 s frame
                                // that is 3.2% of the distance, so the drift slows as the cursor
                                // nears the centre.
                                cursorY += (h / 2f - cursorY) * eff * 2f

                                if (aiCooldown <= 0f) {
                                    // Either sets a target arc and switches to APPROACH, or leaves
                                    // the phase IDLE with a 0.1 s cooldown when no fruit is worth
                                    // targeting.
                                    aiDecide(
                                        gameObjs, aiCooldownState, cursorXState, cursorYState, hState, arcCxState, arcCyState, arcRState,
                                        currentSwipeSpeedState, arcAngStartState, arcAngEndState, swipeFromXState, swipeFromYState,
                                        aiPhaseState, aiLabelState, aiLabelAgeState, gravity,
                                    )
                                }
                            }

                            FnAiPhase.APPROACH -> {
                                // Quick cursor move to the swipe's starting point
                                val dx   = swipeFromX - cursorX
                                // During APPROACH, swipeFromX/Y hold the arc's start point set by
                                // aiDecide. During SWIPE the same states hold the cursor's
                                // previous position.
                                val dy   = swipeFromY - cursorY
                                val dist = sqrt(dx * dx + dy * dy)
                                // At 1080 px/s and a 0.016 s frame the cursor moves about 17.3 px
                                // per frame.
                                val approachSpeed = CURSOR_SPEED  // px/s

                                // Also snaps when this frame's step would pass the target
                                if (dist <= 6f || dist <= approachSpeed * eff) {
                                    // Snapping onto the start point makes the swipe begin exactly
                                    // on the arc. Resetting swipeT and sliceLineAge starts both
                                    // the swipe and the drawn trail from zero.
                                    cursorX = swipeFromX; cursorY = swipeFromY
                                    aiPhase = FnAiPhase.SWIPE; swipeT = 0f
                                    sliceLineAge = 0f
                                } else {
                                    // Moves along the unit vector toward the target, so the speed
                                    // does not depend on the remaining distance.
                                    cursorX += (dx / dist) * approachSpeed * eff
                                    cursorY += (dy / dist) * approachSpeed * eff
                                }
                            }

                            // The cursor follows the arc set by aiDecide, and each frame's
                            // movement is tested for hits.
                            FnAiPhase.SWIPE -> {
                                // Advances by arc length → constant speed
                                swipeT = (swipeT + currentSwipeSpeed * eff).coerceAtMost(1f)

                                // Keep the previous position before the update
                                val prevX = cursorX; val prevY = cursorY

                                // Circular arc between arcAngStart and arcAngEnd
                                val angle = arcAngStart + (arcAngEnd - arcAngStart) * swipeT
                                // Angles are in radians. swipeT grows linearly, so the cursor
                                // turns at a constant angular speed around the arc centre.
                                cursorX = arcCx + arcR * cos(angle)
                                cursorY = arcCy + arcR * sin(angle)

                                // Collision detection on the segment (prevX,prevY)→(cursorX,cursorY)
                                swipeFromX = prevX; swipeFromY = prevY
                                // Testing the whole segment from the previous to the current
                                // position catches fruit the cursor passes between frames. The
                                // call returns LOSE if a bomb proves fatal and the current phase
                                // otherwise.
                                val newPhase = checkSliceCollisions(
                                    gameObjs, swipeFromXState, swipeFromYState, cursorXState, cursorYState, bombExplosions, bombOverlayAlphaState,
                                    aiLabelState, aiLabelAgeState, sliceHalves, juiceParticles, scoreState, phase,
                                )
                                // The outcome timer is set only when the phase actually changes,
                                // so a bomb hit on a frame that already lost to misses does not
                                // restart the countdown.
                                if (newPhase != phase) { phase = newPhase; outcomeTimer = 3.5f }

                                // When the arc is done, the cursor stays at the arc's end and IDLE
                                // drifts it back toward the centre.
                                if (swipeT >= 1f) {
                                    aiPhase = FnAiPhase.IDLE
                                    // Random.nextInt(1, 4) gives 1, 2 or 3, which is a pause of
                                    // 1/60 to 3/60 s.
                                    aiCooldown = Random.nextInt(1, 4) / 60f  // 17–50 ms idle
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // ── Emoji text cache (stable across recompositions) ───────────────────
    val emojiTextCache = remember { hashMapOf<String, TextLayoutResult>() }

    // ── Canvas rendering ──────────────────────────────────────────────────────────
    Canvas(
        modifier = modifier
            .fillMaxSize()
            .onSizeChanged { updateSize(wState, hState, it) }
    ) {
        // The helper receives the state holders themselves and reads them while drawing, so
        // changes to these states trigger a redraw of the Canvas.
        drawFruitNinjaScene(
            juiceParticles = juiceParticles,
            sliceHalves = sliceHalves,
            gameObjs = gameObjs,
            bombExplosions = bombExplosions,
            textMeasurer = textMeasurer,
            bombOverlayAlpha = bombOverlayAlphaState,
            emojiTextCache = emojiTextCache,
            swipeT = swipeTState,
            sliceLineAge = sliceLineAgeState,
            arcAngStart = arcAngStartState,
            arcAngEnd = arcAngEndState,
            arcCx = arcCxState,
            arcR = arcRState,
            arcCy = arcCyState,
            missedFruits = missedFruitsState,
            w = wState,
            phase = phaseState,
            gameTimeLeft = gameTimeLeftState,
            h = hState,
            score = scoreState,
        )
    }
}

/**
 * Renders the game with default speed and a no-op cycle callback.
 */
@Preview
@Composable
private fun FruitNinjaStyleSlicingPreview() {
    FruitNinjaStyleSlicing()
}

// Readers and writers for the state that FruitNinjaStyleSlicing holds by delegation.

private fun getCurrentPlaybackSpeed(currentPlaybackSpeedDelegate: State<Float>): Float {
    return currentPlaybackSpeedDelegate.value
}

private fun getCurrentOnCycleComplete(currentOnCycleCompleteDelegate: State<(() -> Unit)?>): (() -> Unit)? {
    return currentOnCycleCompleteDelegate.value
}

private fun getW(wDelegate: MutableFloatState): Float {
    return wDelegate.floatValue
}

private fun setW(wDelegate: MutableFloatState, value: Float) {
    wDelegate.floatValue = value
}

private fun getH(hDelegate: MutableFloatState): Float {
    return hDelegate.floatValue
}

private fun setH(hDelegate: MutableFloatState, value: Float) {
    hDelegate.floatValue = value
}

private fun getPhase(phaseDelegate: MutableState<FnPhase>): FnPhase {
    return phaseDelegate.value
}

private fun setPhase(phaseDelegate: MutableState<FnPhase>, phase: FnPhase) {
    phaseDelegate.value = phase
}

private fun getScore(scoreDelegate: MutableIntState): Int {
    return scoreDelegate.intValue
}

private fun setScore(scoreDelegate: MutableIntState, value: Int) {
    scoreDelegate.intValue = value
}

private fun getMissedFruits(missedFruitsDelegate: MutableIntState): Int {
    return missedFruitsDelegate.intValue
}

private fun setMissedFruits(missedFruitsDelegate: MutableIntState, value: Int) {
    missedFruitsDelegate.intValue = value
}

private fun getRound(roundDelegate: MutableIntState): Int {
    return roundDelegate.intValue
}

private fun setRound(roundDelegate: MutableIntState, value: Int) {
    roundDelegate.intValue = value
}

private fun getGameTimeLeft(gameTimeLeftDelegate: MutableState<Float>): Float {
    return gameTimeLeftDelegate.value
}

private fun setGameTimeLeft(gameTimeLeftDelegate: MutableState<Float>, value: Float) {
    gameTimeLeftDelegate.value = value
}

private fun getOutcomeTimer(outcomeTimerDelegate: MutableFloatState): Float {
    return outcomeTimerDelegate.floatValue
}

private fun setOutcomeTimer(outcomeTimerDelegate: MutableFloatState, value: Float) {
    outcomeTimerDelegate.floatValue = value
}

private fun getBombOverlayAlpha(bombOverlayAlphaDelegate: MutableFloatState): Float {
    return bombOverlayAlphaDelegate.floatValue
}

private fun setBombOverlayAlpha(bombOverlayAlphaDelegate: MutableFloatState, value: Float) {
    bombOverlayAlphaDelegate.floatValue = value
}

private fun getAiPhase(aiPhaseDelegate: MutableState<FnAiPhase>): FnAiPhase {
    return aiPhaseDelegate.value
}

private fun setAiPhase(aiPhaseDelegate: MutableState<FnAiPhase>, phase: FnAiPhase) {
    aiPhaseDelegate.value = phase
}

private fun getCursorX(cursorXDelegate: MutableFloatState): Float {
    return cursorXDelegate.floatValue
}

private fun setCursorX(cursorXDelegate: MutableFloatState, value: Float) {
    cursorXDelegate.floatValue = value
}

private fun getCursorY(cursorYDelegate: MutableFloatState): Float {
    return cursorYDelegate.floatValue
}

private fun setCursorY(cursorYDelegate: MutableFloatState, value: Float) {
    cursorYDelegate.floatValue = value
}

private fun getSwipeFromX(swipeFromXDelegate: MutableFloatState): Float {
    return swipeFromXDelegate.floatValue
}

private fun setSwipeFromX(swipeFromXDelegate: MutableFloatState, value: Float) {
    swipeFromXDelegate.floatValue = value
}

private fun getSwipeFromY(swipeFromYDelegate: MutableFloatState): Float {
    return swipeFromYDelegate.floatValue
}

private fun setSwipeFromY(swipeFromYDelegate: MutableFloatState, value: Float) {
    swipeFromYDelegate.floatValue = value
}

private fun getSwipeT(swipeTDelegate: MutableFloatState): Float {
    return swipeTDelegate.floatValue
}

private fun setSwipeT(swipeTDelegate: MutableFloatState, value: Float) {
    swipeTDelegate.floatValue = value
}

private fun getArcCx(arcCxDelegate: MutableFloatState): Float {
    return arcCxDelegate.floatValue
}

private fun setArcCx(arcCxDelegate: MutableFloatState, value: Float) {
    arcCxDelegate.floatValue = value
}

private fun getArcCy(arcCyDelegate: MutableFloatState): Float {
    return arcCyDelegate.floatValue
}

private fun setArcCy(arcCyDelegate: MutableFloatState, value: Float) {
    arcCyDelegate.floatValue = value
}

private fun getArcR(arcRDelegate: MutableFloatState): Float {
    return arcRDelegate.floatValue
}

private fun setArcR(arcRDelegate: MutableFloatState, value: Float) {
    arcRDelegate.floatValue = value
}

private fun getArcAngStart(arcAngStartDelegate: MutableFloatState): Float {
    return arcAngStartDelegate.floatValue
}

/**
 * When 12 or more halves are present, the oldest one is dropped before two more are added.
 */
private fun spawnSliceHalves(sliceHalves: SnapshotStateList<SliceHalf>, obj: GameObj) {
  if (sliceHalves.size >= 12) sliceHalves.removeFirst()
  // Pick how unevenly the fruit is split between the two pieces
  val splitFrac = listOf(0.5f, 0.6f, 0.7f).random()
  // Random cut start in degrees, the unit drawArc and arcTo expect.
  val cutAngle  = Random.nextFloat() * 360f
  // The two sweeps add up to 360°. The big piece covers cutAngle to cutAngle + sweepBig, and the
  // small piece continues from there. With 0.7 that is 252° and 108°.
  val sweepBig  = splitFrac * 360f
  val sweepSmall = (1f - splitFrac) * 360f
  // Uses the fruit's juice colour, falling back to a default for objects without a FruitDef.
  val skin = obj.fruitDef?.juiceColor ?: SimulationColors.fruitDefault
  // Radius scales with sweep angle: bigger piece is visually larger
  val bigR   = obj.radius * (0.5f + splitFrac * 0.14f)
  val smallR = obj.radius * (0.5f + (1f - splitFrac) * 0.14f)
  // The big piece flies 60 px/s left and the small one 60 px/s right, and both get an extra 80
  // px/s upward. Their spin rates are set 120°/s apart in opposite directions. Each half builds
  // its pulp texture over its own angle range with a freshly seeded Random.
  sliceHalves += SliceHalf(obj.x, obj.y,
    obj.vx - 60f, obj.vy - 80f, obj.gravity, sweepBig,
    skin, cutAngle, bigR, buildPulpTexture(Random(Random.nextInt()), cutAngle, sweepBig),
    rotation = obj.rotation, spinSpeed = obj.spinSpeed - 120f)
  sliceHalves += SliceHalf(obj.x, obj.y,
    obj.vx + 60f, obj.vy - 80f, obj.gravity, sweepSmall,
    skin, cutAngle + sweepBig, smallR, buildPulpTexture(Random(Random.nextInt()), cutAngle + sweepBig, sweepSmall),
    rotation = obj.rotation, spinSpeed = obj.spinSpeed + 120f)
}

/**
 * Each juice particle starts at the fruit centre, so the burst is centred on the slice point.
 */
private fun spawnJuiceParticles(juiceParticles: SnapshotStateList<JuiceParticle>, obj: GameObj) {
  val color = obj.fruitDef?.juiceColor ?: Color.Gray
  // 32 particles at 90–270 px/s in random directions, each shifted 60 px/s upward. Objects without
  // a FruitDef get gray juice.
  repeat(32) {
    val angle = Random.nextFloat() * 2f * PI.toFloat()
    val speed = 90f + Random.nextFloat() * 180f
    juiceParticles += JuiceParticle(obj.x, obj.y,
      cos(angle) * speed, sin(angle) * speed - 60f, color, glowR = 7f, coreR = 3.5f)
  }
}

/**
 * The red screen flash starts at 0.55 and the frame loop fades it.
 */
private fun triggerBombExplosion(bombExplosions: SnapshotStateList<BombExplosion>, bombOverlayAlphaState: MutableFloatState, obj: GameObj) {
  bombOverlayAlphaState.floatValue = 0.55f
  bombExplosions += BombExplosion(
    obj.x, obj.y,
    debris = (0 until 18).map {
      val angle = Random.nextFloat() * 2f * PI.toFloat()
      val speed = 120f + Random.nextFloat() * 200f
      val dColor = if (Random.nextBoolean()) SimulationColors.bombExplosionOrange else Color.Yellow
      BombDebris(obj.x, obj.y, cos(angle) * speed, sin(angle) * speed - 80f, dColor)
    }
  )
}

// ─── AI decision ─────────────────────────────────────────────────────────────

/**
 * Picks the best-scoring on-screen fruit (near the cursor and about to fall) and computes:
 *  - where it will be when the cursor arrives (travel-time forward projection)
 *  - a cut arc whose sweep passes through the target
 *  - arc center placed PERPENDICULAR to the cut direction so the swipe tip lands ON THE ORB
 *  - fruits near a predicted bomb apex are heavily penalised so the AI steers away
 */
private fun aiDecide(
    gameObjs: SnapshotStateList<GameObj>,
    aiCooldownState: MutableFloatState,
    cursorXState: MutableFloatState,
    cursorYState: MutableFloatState,
    hState: MutableFloatState,
    arcCxState: MutableFloatState,
    arcCyState: MutableFloatState,
    arcRState: MutableFloatState,
    currentSwipeSpeedState: MutableFloatState,
    arcAngStartState: MutableFloatState,
    arcAngEndState: MutableFloatState,
    swipeFromXState: MutableFloatState,
    swipeFromYState: MutableFloatState,
    aiPhaseState: MutableState<FnAiPhase>,
    aiLabelState: MutableState<String>,
    aiLabelAgeState: MutableFloatState,
    gravity: Float,
) {
    // Bombs stay in the candidate list only so their apexes can repel targets. They are never
    // picked as targets.
    val candidates = gameObjs.filter { it.alive && !it.sliced }
    // With nothing alive, the bot stays IDLE and retries in 0.1 s.
    if (candidates.isEmpty()) { aiCooldownState.floatValue = 0.1f; return }

    // Pre-compute bomb apex positions to penalise nearby targets
    val bombs = candidates.filter { it.isBomb }
    // t is the time until the bomb's upward speed reaches zero, or 0 if it is already falling, in
    // which case its current position is used. For vy −900 and gravity 900, t = 1 and the apex is
    // 900 − 450 = 450 px above the bomb.
    val bombApexes = bombs.map { b ->
        val t = if (b.gravity == 0f) 0f else maxOf(0f, -b.vy / b.gravity)
        Offset(b.x + b.vx * t, b.y + b.vy * t + 0.5f * b.gravity * t * t)
    }

    // Pick urgency target — skip pure bombs
    var bestScore = Float.MAX_VALUE
    var bestObj: GameObj? = null
    var bestTargetX = 0f
    var bestTargetY = 0f

    for (obj in candidates) {
        if (obj.isBomb) continue
        // Zero gravity is skipped because tc and timeToFloor divide by gravity.
        if (obj.gravity == 0f) continue

        // Distance from the cursor sets how long the approach will take, which sets how far ahead
        // the fruit is projected.
        val dxCur = obj.x - cursorXState.floatValue
        val dyCur = obj.y - cursorYState.floatValue
        val distFromCursor = sqrt(dxCur * dxCur + dyCur * dyCur)
        // Adds 80 px of slack to the distance and 0.05 s of margin. A fruit 460 px away gives (460
        // + 80)/1080 + 0.05 = 0.55 s.
        val approachDelay  = (distFromCursor + 80f) / CURSOR_SPEED + 0.05f

        val px = obj.x + obj.vx * approachDelay
        // Position after approachDelay under the object's own constant gravity.
        val py = obj.y + obj.vy * approachDelay + 0.5f * obj.gravity * approachDelay * approachDelay

        val clampedPx: Float; val clampedPy: Float
        // If the projection lands within one radius of the bottom, the bot aims at the apex
        // instead, or at the current position if the object is already falling, and keeps the aim
        // point at least one radius above the bottom.
        if (py > hState.floatValue - obj.radius) {
            val tc = maxOf(0f, -obj.vy / obj.gravity)
            clampedPx = obj.x + obj.vx * tc
            clampedPy = (obj.y + obj.vy * tc + 0.5f * obj.gravity * tc * tc)
                .coerceAtMost(hState.floatValue - obj.radius)
        } else { clampedPx = px; clampedPy = py }

        // Penalty for targets that would land near a bomb apex
        var bombPenalty = 0f
        // One nearby bomb apex is enough to add 99999. The fruit can still be chosen if every
        // candidate is penalised.
        for ((bx, by) in bombApexes) {
            val dx = clampedPx - bx; val dy = clampedPy - by
            if (dx*dx + dy*dy < BOMB_EXCLUSION_DIST * BOMB_EXCLUSION_DIST) { bombPenalty = 99999f; break }
        }

        // For a falling object this solves y + vy·t + g·t²/2 = h for the positive root. With vy
        // 300, gravity 900 and 200 px left, that is (−300 + √450000)/900 ≈ 0.41 s. Rising objects
        // get 5 s, and a non-positive discriminant gives 1.5 s, so neither earns an urgency bonus.
        val timeToFloor = if (obj.vy >= 0f) {
            val disc = obj.vy * obj.vy + 2f * obj.gravity * (hState.floatValue - obj.y)
            if (disc > 0f) (-obj.vy + sqrt(disc)) / obj.gravity else 1.5f
        } else 5f

        val reachTime = approachDelay
        // Only fruit that will reach the bottom within 1.5 s, and that the cursor can reach first,
        // get a bonus. The 0.41 s example earns (1.5 − 0.41)·2000 ≈ 2180, which outweighs most
        // distances.
        val urgencyBonus = if (timeToFloor < 1.5f && reachTime < timeToFloor)
            (1.5f - timeToFloor) * 2000f else 0f

        val scoreDx = cursorXState.floatValue - clampedPx
        val scoreDy = cursorYState.floatValue - clampedPy
        // Lower is better: distance to the aim point, minus urgency, plus any bomb penalty.
        val score = sqrt(scoreDx * scoreDx + scoreDy * scoreDy) - urgencyBonus + bombPenalty
        if (score < bestScore) {
            bestScore = score; bestObj = obj
            bestTargetX = clampedPx; bestTargetY = clampedPy
        }
    }

    // bestObj stays null when every candidate is a bomb or has zero gravity. The bot then waits
    // 0.1 s as if the field were empty.
    val target = bestObj ?: run { aiCooldownState.floatValue = 0.1f; return }

    // Occasional "dud" swipe
    val isDud = Random.nextFloat() < 0.02f
    // With 2% odds the aim point moves 10–20 px on each axis, with a random sign on each, so the
    // swipe may pass beside the fruit.
    val jx = if (isDud) (Random.nextFloat() * 10f + 10f) * if (Random.nextBoolean()) 1f else -1f else 0f
    val jy = if (isDud) (Random.nextFloat() * 10f + 10f) * if (Random.nextBoolean()) 1f else -1f else 0f
    val finalX = bestTargetX + jx
    val finalY = bestTargetY + jy

    // Perpendicular arc: bend left or right of the fruit so the tip passes ON the orb
    val fruitAngle = Random.nextFloat() * 2 * PI.toFloat()
    val perpSign   = if (Random.nextBoolean()) 1f else -1f
    val perpAngle  = fruitAngle + (PI.toFloat() / 2f) * perpSign
    // Circle radius of 60–85 px, so swipes are tight curves around the target.
    val arcRadius  = 60f + Random.nextFloat() * 25f
    arcCxState.floatValue = finalX + cos(perpAngle) * arcRadius
    arcCyState.floatValue = finalY + sin(perpAngle) * arcRadius
    arcRState.floatValue = arcRadius

    // Sweep centred on the fruit
    val angleToFruit  = atan2(finalY - arcCyState.floatValue, finalX - arcCxState.floatValue)
    val speedMult     = listOf(1f, 1.4f, 2f).random()
    val lengthMult    = listOf(1f, 1.2f, 1.4f, 1.6f).random()
    // Half-sweep of 0.75–1 rad, multiplied by up to 1.6, so the full arc spans 1.5 to 3.2 rad. A
    // half-sweep of 1 on a 70 px circle gives a 140 px swipe.
    val halfSweep     = (0.75f + Random.nextFloat() * 0.25f) * lengthMult

    currentSwipeSpeedState.floatValue = SWIPE_ADVANCE * speedMult
    arcAngStartState.floatValue = angleToFruit - halfSweep
    arcAngEndState.floatValue = angleToFruit + halfSweep
    // swipeFrom is set to the arc's start point, which APPROACH moves the cursor toward before
    // swiping.
    swipeFromXState.floatValue = arcCxState.floatValue + arcRadius * cos(arcAngStartState.floatValue)
    swipeFromYState.floatValue = arcCyState.floatValue + arcRadius * sin(arcAngStartState.floatValue)

    // Setting APPROACH last means the next frame moves toward a fully prepared arc.
    aiPhaseState.value = FnAiPhase.APPROACH

    // The label shows the target's emoji, and resetting its age restarts its fade.
    val label = "🎯 ${target.fruitDef?.emoji ?: "💣"}"
    aiLabelState.value = label
    aiLabelAgeState.floatValue = 0f
}

// ─── Collision: slicing cursor line ──────────────────────────────────────────

internal fun checkSliceCollisions(
    gameObjs: SnapshotStateList<GameObj>,
    swipeFromXState: MutableFloatState,
    swipeFromYState: MutableFloatState,
    cursorXState: MutableFloatState,
    cursorYState: MutableFloatState,
    bombExplosions: SnapshotStateList<BombExplosion>,
    bombOverlayAlphaState: MutableFloatState,
    aiLabelState: MutableState<String>,
    aiLabelAgeState: MutableFloatState,
    sliceHalves: SnapshotStateList<SliceHalf>,
    juiceParticles: SnapshotStateList<JuiceParticle>,
    scoreState: MutableIntState,
    currentPhase: FnPhase,
): FnPhase {
    // Starts from the caller's phase, so the result changes only if a bomb proves fatal.
    var newPhase = currentPhase
    
    // A is the cursor position on the previous frame and B its position now. The test is against
    // segment AB.
    val ax = swipeFromXState.floatValue; val ay = swipeFromYState.floatValue
    val bx = cursorXState.floatValue;    val by = cursorYState.floatValue
    val segDx = bx - ax; val segDy = by - ay
    // The squared length is used so the projection below needs no square root.
    val segLen2 = segDx*segDx + segDy*segDy
    gameObjs.forEach { obj ->
        if (!obj.alive || obj.sliced) return@forEach
        // t is the projection of the object's centre onto AB, clamped to the segment. A segment
        // shorter than about 0.03 px is treated as the point A. For A(0,0), B(100,0) and an object
        // at (130,10), t clamps to 1 and the nearest point is B.
        val t = if (segLen2 < 0.001f) 0f
        else (((obj.x-ax)*segDx + (obj.y-ay)*segDy) / segLen2).coerceIn(0f, 1f)
        val nearX = ax + t*segDx; val nearY = ay + t*segDy
        val distX = obj.x - nearX; val distY = obj.y - nearY
        // A hit needs the nearest point strictly inside the object's radius.
        if (distX*distX + distY*distY < obj.radius*obj.radius) {
            if (obj.isBomb) {
                // 5% → death; 95% → dodge
                if (Random.nextFloat() < 0.05f) {
                    // A fatal bomb is removed and explodes, and the game ends as a loss.
                    obj.alive = false; obj.sliced = true
                    triggerBombExplosion(bombExplosions, bombOverlayAlphaState, obj)
                    newPhase = FnPhase.LOSE
                } else {
                    // A dodged bomb stays alive and unsliced, so later segments of the same swipe
                    // can test it again.
                    aiLabelState.value = "💣 dodged!"; aiLabelAgeState.floatValue = 0f
                }
            } else {
                // Marking the fruit sliced and not alive makes later segments skip it, and the
                // physics loop removes it on the next frame.
                obj.sliced = true; obj.alive = false
                spawnSliceHalves(sliceHalves, obj)
                if (Random.nextFloat() < 0.7f) spawnJuiceParticles(juiceParticles, obj)
                // Each sliced fruit scores one point, whether or not juice was spawned.
                scoreState.intValue = scoreState.intValue + 1
            }
        }
    }
    // Returns LOSE if any bomb in this segment proved fatal, and the caller's phase otherwise.
    return newPhase
}

// ─── Size handler helper ──────────────────────────────────────────────────────
// (called inline via onSizeChanged)

private fun updateSize(
    wState: MutableFloatState,
    hState: MutableFloatState,
    size: IntSize
) {
    // Stores the canvas size in pixels, and the next frame's spawning and bounds checks use it.
    wState.floatValue = size.width.toFloat()
    hState.floatValue = size.height.toFloat()
}

// Draws the game scene: juice, sliced halves, fruits and bombs, bomb explosions,
// swipe trail, HUD and the end-of-game overlay.
private fun DrawScope.drawFruitNinjaScene(
  juiceParticles: SnapshotStateList<JuiceParticle>,
  sliceHalves: SnapshotStateList<SliceHalf>,
  gameObjs: SnapshotStateList<GameObj>,
  bombExplosions: SnapshotStateList<BombExplosion>,
  textMeasurer: TextMeasurer,
  bombOverlayAlpha: MutableFloatState,
  emojiTextCache: HashMap<String, TextLayoutResult>,
  swipeT: MutableFloatState,
  sliceLineAge: MutableFloatState,
  arcAngStart: MutableFloatState,
  arcAngEnd: MutableFloatState,
  arcCx: MutableFloatState,
  arcR: MutableFloatState,
  arcCy: MutableFloatState,
  missedFruits: MutableIntState,
  w: MutableFloatState,
  phase: MutableState<FnPhase>,
  gameTimeLeft: MutableState<Float>,
  h: MutableFloatState,
  score: MutableIntState,
) {
  // ── Bomb hit flash ────────────────────────────────────────────────────────
  if (bombOverlayAlpha.value > 0f) {
    // Drawing order sets stacking: this tint is drawn first, so everything else covers it. Its
    // alpha peaks at 0.55·0.35 ≈ 0.19.
    drawRect(Color.Red.copy(alpha = bombOverlayAlpha.value * 0.35f))
  }

  // ── Juice particles ───────────────────────────────────────────────────────
  for (p in juiceParticles) {
    // Linear fade from full to zero over the particle's lifetime. A wider, fainter circle forms
    // the glow around the core.
    val alpha = (1f - p.age / p.lifetime).coerceIn(0f, 1f)
    drawCircle(p.color.copy(alpha = alpha * 0.55f), p.glowR, Offset(p.x, p.y))
    drawCircle(p.color.copy(alpha = alpha), p.coreR, Offset(p.x, p.y))
  }

  // ── Slice halves ──────────────────────────────────────────────────────────

  for (half in sliceHalves) {
    // Everything for this half is drawn rotated about its centre by its rotation in degrees.
    rotate(half.rotation, pivot = Offset(half.x, half.y)) {
      val alpha = (1f - half.age / half.lifetime).coerceIn(0f, 1f)
      val r = half.radius

      // ── Flesh & internals ─────────────────────────────────────────────────
      val cutRect = Rect(Offset(half.x - r, half.y - r), Size(r * 2f, r * 2f))
      // forceMoveTo starts the path at the arc's first point, and close joins the arc's ends with
      // a straight chord, so the shape is a circular segment rather than a pie wedge.
      val cutPath = Path().apply {
        arcTo(cutRect, half.startAngle, half.sweepAngle, forceMoveTo = true)
        close()
      }

      // 1. Base flesh colour
      drawPath(cutPath, half.skinColor.copy(alpha = alpha * 0.55f))

      // 2. Radial membrane lines from the centre
      val membraneColor = half.skinColor.copy(alpha = alpha * 0.20f)
      // Fibers run from the circle's centre to 90% of the radius along the angles stored in the
      // texture.
      for (angle in half.pulp.fiberAngles) {
        drawLine(
          color = membraneColor,
          start = Offset(half.x, half.y),
          end = Offset(half.x + cos(angle) * r * 0.90f, half.y + sin(angle) * r * 0.90f),
          strokeWidth = r * 0.022f,
        )
      }

      // 3. Lighter inner flesh area
      val pithOuterR = r * 0.78f
      // Same chord-closed shape at 78% of the radius, filled with a faint white.
      val pithOuterRect = Rect(Offset(half.x - pithOuterR, half.y - pithOuterR), Size(pithOuterR * 2f, pithOuterR * 2f))
      val pithOuterPath = Path().apply {
        arcTo(pithOuterRect, half.startAngle, half.sweepAngle, forceMoveTo = true)
        close()
      }
      drawPath(pithOuterPath, Color.White.copy(alpha = alpha * 0.13f))

      // 4. Slightly brighter core at the centre
      val coreR = r * 0.38f
      // Same shape again at 38% of the radius, adding a brighter core.
      val coreRect = Rect(Offset(half.x - coreR, half.y - coreR), Size(coreR * 2f, coreR * 2f))
      val corePath = Path().apply {
        arcTo(coreRect, half.startAngle, half.sweepAngle, forceMoveTo = true)
        close()
      }
      drawPath(corePath, Color.White.copy(alpha = alpha * 0.20f))

      // 5. Pulp cells — each with a translucent whitish sac behind the darker juice body
      for ((angle, dist, sizeFrac) in half.pulp.cells) {
        // Cell positions are polar offsets from the half's centre, scaled by its radius, so the
        // texture fits any piece size.
        val cx = half.x + cos(angle) * r * dist
        val cy = half.y + sin(angle) * r * dist
        val cr = r * sizeFrac
        // Faint sac (membrane bag around each cell)
        drawCircle(
          Color.White.copy(alpha = alpha * 0.20f),
          radius = cr * 1.90f,
          center = Offset(cx, cy),
        )
        // Pulp body tinted with the skin colour
        drawCircle(
          half.skinColor.copy(alpha = alpha * 0.38f),
          radius = cr,
          center = Offset(cx, cy),
        )
      }

      // 6. Seeds — dark ovals, each rotated by its own spin
      for ((angle, dist, spin) in half.pulp.seeds) {
        val sx = half.x + cos(angle) * r * dist
        val sy = half.y + sin(angle) * r * dist
        // Seed ovals are 2·sr wide and 3.3·sr tall, where sr is 5.5% of the radius.
        val sr = r * 0.055f
        // The spin value is in degrees, as rotate expects.
        rotate(spin, pivot = Offset(sx, sy)) {
          // Dark husk
          drawOval(
            Color(0xFF3D2B1F).copy(alpha = alpha * 0.80f),
            topLeft = Offset(sx - sr, sy - sr * 1.65f),
            size = Size(sr * 2f, sr * 3.3f),
          )
          // Light tip highlight
          drawOval(
            Color(0xFFFFF8DC).copy(alpha = alpha * 0.55f),
            topLeft = Offset(sx - sr * 0.55f, sy - sr * 1.25f),
            size = Size(sr * 0.9f, sr * 1.1f),
          )
        }
      }

      // 7. Cut-face ridge along the straight cut edge
      val chordStartRad = half.startAngle * PI.toFloat() / 180f
      // The arc's start and end angles in radians give the two chord endpoints on the circle, and
      // the ridge line joins them.
      val chordEndRad = (half.startAngle + half.sweepAngle) * PI.toFloat() / 180f
      drawLine(
        color = Color.White.copy(alpha = alpha * 0.32f),
        start = Offset(half.x + cos(chordStartRad) * r, half.y + sin(chordStartRad) * r),
        end = Offset(half.x + cos(chordEndRad) * r, half.y + sin(chordEndRad) * r),
        strokeWidth = r * 0.038f,
      )

      // ── Skin arc (outer curved edge) ─────────────────────────────────────
      val skinStroke = (r * 0.13f).coerceIn(4f, 14f)
      // Skin stroke width is 13% of the radius, kept between 4 and 14 px. A radius of 28 gives
      // 3.64, which becomes 4.
      drawArc(
        half.skinColor.copy(alpha = alpha),
        startAngle = half.startAngle,
        sweepAngle = half.sweepAngle,
        useCenter = false,
        topLeft = Offset(half.x - r, half.y - r),
        size = Size(r * 2f, r * 2f),
        style = Stroke(skinStroke),
      )

      // Soft specular highlight
      val hlAngle = (half.startAngle + half.sweepAngle * 0.3f) * PI.toFloat() / 180f
      // The highlight sits 30% of the way into the sweep, at half the radius.
      val hlX = half.x + cos(hlAngle) * r * 0.5f
      val hlY = half.y + sin(hlAngle) * r * 0.5f
      drawCircle(Color.White.copy(alpha = alpha * 0.38f), radius = r * 0.20f, center = Offset(hlX, hlY))
    }
  }

  // ── Game objects (fruits & bombs) ─────────────────────────────────────────
  for (obj in gameObjs) {
    // Objects sliced or missed this frame may still be in the list until the loop removes them, so
    // they are skipped here.
    if (!obj.alive) continue
    val label = obj.fruitDef?.emoji ?: "💣"
    // Each emoji is measured once at 96 sp and cached by its string, and scaling fits it to each
    // object's size.
    val layout = emojiTextCache.getOrPut(label) {
      textMeasurer.measure(label, TextStyle(fontSize = 96.sp))
    }
    // Scale the measured emoji so its width becomes radius × 1.8
    val desiredSize = obj.radius * 1.8f
    // Radius 50 gives a desired width of 90. A 128 px wide layout is then scaled by about 0.70.
    // The width is kept at least 1 px so the division has no zero.
    val emojiScale = desiredSize / layout.size.width.coerceAtLeast(1)
    // Rotation and scale both pivot on the object's centre, and the text's top-left is offset by
    // half its size, so the emoji stays centred on the object.
    rotate(obj.rotation, pivot = Offset(obj.x, obj.y)) {
      scale(emojiScale, pivot = Offset(obj.x, obj.y)) {
        drawText(
          layout,
          topLeft = Offset(
            obj.x - layout.size.width / 2f,
            obj.y - layout.size.height / 2f,
          ),
        )
      }
    }
  }

  // ── Bomb explosions ───────────────────────────────────────────────────────
  for (e in bombExplosions) {
    // progress runs from 0 to 1 over the explosion's life. The rings grow from 30 to 110 px and
    // from 15 to 65 px while fading out.
    val progress = e.age / e.lifetime
    val alpha = (1f - progress).coerceIn(0f, 1f)
    val ring1R = 30f + progress * 80f
    val ring2R = 15f + progress * 50f

    drawCircle(SimulationColors.bombExplosionOrange.copy(alpha = alpha * 0.5f), radius = ring1R, center = Offset(e.cx, e.cy))
    drawCircle(Color.Yellow.copy(alpha = alpha * 0.4f), radius = ring2R, center = Offset(e.cx, e.cy))

    for (d in e.debris) {
      // Each debris piece fades by its own age and lifetime.
      val da = (1f - d.age / d.lifetime).coerceIn(0f, 1f)
      drawCircle(d.color.copy(alpha = da), radius = 4f, center = Offset(d.x, d.y))
    }
  }

  // ── Swipe trail ───────────────────────────────────────────────────────────
  // The head follows swipeT; the tail starts following once the line is older than 0.1 s.
  run {
    // The head is the cursor's progress along the arc.
    val headT = swipeT.value.coerceIn(0f, 1f)
    // The tail stays at 0 for the first 0.1 s, then moves to 1 over the next 0.28 s. At age 0.24 s
    // it is (0.24 − 0.1)/0.28 = 0.5.
    val tailT = maxOf(0f, (sliceLineAge.value - 0.1f) / 0.28f).coerceIn(0f, 1f)
    // The trail is drawn only while the tail is behind the head, so it disappears once the tail
    // catches up after the swipe.
    if (tailT < headT) {
      // 48 steps stamp 49 circles evenly between tail and head.
      val N = 48
      // The trail dims as it shortens, because its alpha equals the span still drawn.
      val segAlpha = (headT - tailT).coerceIn(0f, 1f)
      for (i in 0..N) {
        val t = tailT + (headT - tailT) * (i.toFloat() / N)
        val angle = arcAngStart.value + (arcAngEnd.value - arcAngStart.value) * t
        val px = arcCx.value + arcR.value * cos(angle)
        val py = arcCy.value + arcR.value * sin(angle)
        // Taper: widest at t=0.2
        val taperFrac = if (t < 0.2f) t / 0.2f else (1f - t) / 0.8f
        val strokeR = 1.5f + 9.5f * taperFrac.coerceIn(0f, 1f)
        // Three stacked circles give a dark halo, a soft white glow and a bright core.
        drawCircle(Color.DarkGray.copy(alpha = segAlpha * 0.50f), radius = strokeR * 2.6f, center = Offset(px, py))
        drawCircle(Color.White.copy(alpha = segAlpha * 0.22f), radius = strokeR * 2.2f, center = Offset(px, py))
        drawCircle(Color.White.copy(alpha = segAlpha * 0.85f), radius = strokeR, center = Offset(px, py))
      }
    }
  }

  // ── HUD: lives ────────────────────────────────────────────────────────────
  val hudPadX = 10f
  val hudPadY = 10f
  val hudH = 28f

  // The difference is kept at zero or above so the repeat count cannot be negative.
  val livesRemaining = (LIVES_START - missedFruits.value).coerceAtLeast(0)
  // One black heart per miss, then red hearts for the rest. One miss shows 🖤❤️❤️.
  val livesStr = "🖤".repeat(missedFruits.value) + "❤️".repeat(livesRemaining)
  val livesLayout = textMeasurer.measure(livesStr, TextStyle(color = Color.White, fontSize = 13.sp))
  val livesW = livesLayout.size.width + 16f
  // The lives text is right-aligned with 10 px outer padding and 8 px inner padding, and centred
  // vertically in a 28 px band.
  with(Texts) { drawTextWithBackground(livesLayout, Offset(w.value - hudPadX - livesW + 8f, hudPadY + (hudH - livesLayout.size.height) / 2f), 8f, (hudH - livesLayout.size.height) / 2f) }

  // ── Timer bar ─────────────────────────────────────────────────────────────
  if (phase.value == FnPhase.PLAYING) {
    // Fraction of a 60 s game left, shown only while playing.
    val timerFrac = (gameTimeLeft.value / 60f).coerceIn(0f, 1f)
    drawTimerBar(timerFrac, w.value, h.value)
  }

  // ── Win / Lose overlay ────────────────────────────────────────────────────
  if (phase.value != FnPhase.PLAYING) {
    val isWin = phase.value == FnPhase.WIN
    // A loss with fewer than three misses can only come from a bomb. Only wins and bomb losses get
    // the full-screen tint.
    val bombDeath = phase.value == FnPhase.LOSE && missedFruits.value < 3
    val overlayColor = if (isWin) SimulationColors.winGreen else SimulationColors.loseRed

    if (isWin || bombDeath) {
      drawRect(overlayColor.copy(alpha = 0.18f))
    }

    // Title and reason come from the message bundle. The win reason receives the score, and the
    // lose reason depends on whether misses or a bomb ended the game.
    val (title, reason) = if (isWin) {
      BroBundle.message("fruit.ninja.win.title") to BroBundle.message("fruit.ninja.win.reason", score.value)
    } else {
      BroBundle.message("fruit.ninja.lose.title") to
        if (missedFruits.value >= 3) BroBundle.message("fruit.ninja.lose.missed")
        else BroBundle.message("fruit.ninja.lose.bomb")
    }

    val titleLayout = textMeasurer.measure(title, TextStyle(color = overlayColor, fontSize = 36.sp, fontWeight = FontWeight.Bold))
    val reasonLayout = textMeasurer.measure(reason, TextStyle(color = Color.White.copy(alpha = 0.85f), fontSize = 18.sp))

    // Both lines are centred horizontally. The title ends 8 px above the vertical midline and the
    // reason starts 8 px below it.
    val titleX = (w.value - titleLayout.size.width) / 2f
    val titleY = h.value / 2f - titleLayout.size.height - 8f
    val reasonX = (w.value - reasonLayout.size.width) / 2f
    val reasonY = h.value / 2f + 8f

    // Background card
    drawRoundRect(
      Color.Black.copy(alpha = 0.5f),
      topLeft = Offset(reasonX - 20f, reasonY - 12f),
      size = Size(reasonLayout.size.width + 40f, reasonLayout.size.height + 40f),
      cornerRadius = CornerRadius(16f),
    )
    // The text is drawn after the card so it sits on top of the dark background.
    drawText(titleLayout, topLeft = Offset(titleX, titleY))
    drawText(reasonLayout, topLeft = Offset(reasonX, reasonY))
  }
}
