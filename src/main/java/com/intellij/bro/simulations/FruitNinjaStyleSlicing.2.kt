package com.intellij.bro.simulations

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
import kotlin.random.Random

/**
 * Simulation de **Fruit Ninja** avec sloppy-picks ultra-rapides.
 *
 * Machine à états :
 * - IDLE     : attente entre deux slashs
 * - APPROACH : déplacement du curseur vers le point de départ de l'arc
 * - SWIPE    : traversée de l'arc, tracée comme un vrai geste ninja
 *
 * Gravité croissante par round.
 */
@Composable
fun FruitNinjaStyleSlicing(
    modifier: Modifier = Modifier,
    playbackSpeed: Float = 1f,
    onCycleComplete: () -> Unit = {}
) {
    // The game loop runs in a LaunchedEffect keyed on Unit and is never restarted. Reading these
    // wrappers lets it see new speed and callback values without resetting the game.
    val currentPlaybackSpeed by rememberUpdatedState(playbackSpeed)
    val currentOnCycleComplete by rememberUpdatedState(onCycleComplete)

    // ── État du canvas ────────────────────────────────────────────────────────
    var w by remember { mutableFloatStateOf(500f) }
    var h by remember { mutableFloatStateOf(500f) }

    // ── État du jeu ───────────────────────────────────────────────────────────
    val gameObjs        = remember { mutableStateListOf<GameObj>() }
    val sliceHalves     = remember { mutableStateListOf<SliceHalf>() }
    val juiceParticles  = remember { mutableStateListOf<JuiceParticle>() }
    val roundFlashes    = remember { mutableStateListOf<RoundFlash>() }
    val bombExplosions  = remember { mutableStateListOf<BombExplosion>() }

    var phase            by remember { mutableStateOf(FnPhase.PLAYING) }
    var score            by remember { mutableIntStateOf(0) }
    var missedFruits     by remember { mutableIntStateOf(0) }
    var round            by remember { mutableIntStateOf(1) }
    var gameTimeLeft     by remember { mutableStateOf(60f) }
    var outcomeTimer     by remember { mutableFloatStateOf(0f) }
    var bombOverlayAlpha by remember { mutableFloatStateOf(0f) }

    // ── État du bot FSM ───────────────────────────────────────────────────────
    // cursorX/Y  : position actuelle du curseur Fruit Ninja
    // swipeFromX/Y : position du curseur au frame précédent (début du segment de collision)
    // arcCx/Y    : centre de l'arc de swipe
    // arcAngStart/End : angles de départ et de fin du swipe (sloppy-pick perceptible)
    var aiPhase       by remember { mutableStateOf(FnAiPhase.IDLE) }
    var cursorX       by remember { mutableFloatStateOf(250f) }
    var cursorY       by remember { mutableFloatStateOf(250f) }
    var swipeFromX    by remember { mutableFloatStateOf(0f) }
    var swipeFromY    by remember { mutableFloatStateOf(0f) }
    var swipeT        by remember { mutableFloatStateOf(0f) }
    var arcCx         by remember { mutableFloatStateOf(0f) }
    var arcCy         by remember { mutableFloatStateOf(0f) }
    var arcR          by remember { mutableFloatStateOf(150f) }
    var arcAngStart   by remember { mutableFloatStateOf(0f) }
    var arcAngEnd     by remember { mutableFloatStateOf(0f) }
    var aiCooldown    by remember { mutableFloatStateOf(0f) }
    var currentSwipeSpeed by remember { mutableFloatStateOf(5.4f) }

    var sliceLineAge by remember { mutableFloatStateOf(1f) }
    var aiLabel  by remember { mutableStateOf("") }
    var aiLabelAge by remember { mutableFloatStateOf(1f) }

    val textMeasurer = rememberTextMeasurer()

    // ── Boucle de jeu ────────────────────────────────────────────────────────
    LaunchedEffect(Unit) {
        initialize()

        // The first frame time is taken before the loop, so the first dt measures one frame gap
        // and is never huge.
        var lastNanos = withFrameNanos { it }

        // Timers de spawn (réinitialisés entre game over / replay)
        var gravity       = 900f
        var roundTimer    = 0f  // temps écoulé depuis la dernière vague
        var throwTimer    = 0f  // temps écoulé depuis le dernier throw du round
        var throwsRemaining = 3
        var throwsIssued  = 0

        while (true) {
            withFrameNanos { nanos ->
                val dt  = (nanos - lastNanos) / 1_000_000_000f
                lastNanos = nanos
                // The frame step is scaled by playback speed and capped at 50 ms. For example, a
                // 200 ms stall at speed 1 advances physics by only 0.05 s, so nothing can jump far
                // past the slice segment or the bottom edge in a single frame.
                val eff = (dt * currentPlaybackSpeed).coerceAtMost(0.05f)

                // ── Physique des debris ───────────────────────────────────────
                sliceHalves.removeAll { half ->
                    half.age += eff
                    half.x   += half.vx * eff
                    half.y   += half.vy * eff
                    half.vy  += half.gravity * eff
                    half.rotation += half.spinSpeed * eff
                    half.age >= half.lifetime
                }

                juiceParticles.removeAll { p ->
                    p.age += eff; p.x += p.vx * eff; p.y += p.vy * eff
                    p.vy += 500f * eff; p.age >= p.lifetime
                }

                roundFlashes.removeAll { f -> f.age += eff; f.age >= f.lifetime }

                bombExplosions.removeAll { e ->
                    e.age += eff
                    e.debris.forEach { d ->
                        d.age += eff; d.x += d.vx * eff; d.y += d.vy * eff; d.vy += 400f * eff
                    }
                    e.age >= e.lifetime
                }

                sliceLineAge += eff
                aiLabelAge   += eff
                if (bombOverlayAlpha > 0f)
                    // The alpha drops by 1 per 0.6 s of effective time. Starting from 1, it
                    // reaches 0 after 0.6 s.
                    bombOverlayAlpha = (bombOverlayAlpha - eff / 0.6f).coerceAtLeast(0f)

                when (phase) {
                    FnPhase.WIN, FnPhase.LOSE -> {
                        outcomeTimer -= eff
                        // The spawn counters are local to this coroutine, so they are reset here
                        // alongside initialize().
                        if (outcomeTimer <= 0f) {
                            currentOnCycleComplete()
                            initialize()
                            gravity = 900f; roundTimer = 0f; throwTimer = 0f
                            throwsRemaining = 3; throwsIssued = 0
                        }
                    }

                    FnPhase.PLAYING -> {
                        gameTimeLeft -= eff
                        if (gameTimeLeft <= 0f) {
                            // Returning here skips physics, spawning and the bot once time runs
                            // out, so the frame that ends the game changes nothing else.
                            gameTimeLeft = 0f; phase = FnPhase.WIN; outcomeTimer = 3.5f
                            return@withFrameNanos
                        }

                        // ── Mise à jour physique des objets ───────────────────
                        val toRemove = mutableListOf<GameObj>()
                        gameObjs.forEach { obj ->
                            if (!obj.alive) { toRemove += obj; return@forEach }
                            obj.vy += obj.gravity * eff
                            obj.x += obj.vx * eff; obj.y += obj.vy * eff
                            obj.rotation += obj.spinSpeed * eff
                            // Bombs that fall off the screen never count as misses. After the
                            // third missed fruit, the rest of the list is still processed in this
                            // frame.
                            if (obj.y > h + 80f) {
                                obj.alive = false; obj.missed = true
                                if (!obj.isBomb) {
                                    missedFruits++
                                    if (missedFruits >= 3) { phase = FnPhase.LOSE; outcomeTimer = 3.5f }
                                }
                                toRemove += obj
                            }
                        }
                        // Objects are collected during the iteration and removed only afterwards,
                        // so the list is never modified while it is being iterated.
                        gameObjs.removeAll(toRemove)

                        // ── Spawn par rounds ──────────────────────────────────
                        // Timer de round : chaque vague dure de ≈5.4s à 2.5s selon la difficulté
                        val roundDuration = maxOf(2.5f, (5500 - round * 120) / 1000f)
                        roundTimer += eff

                        // Nouvelle vague uniquement une fois la précédente épuisée
                        if (roundTimer >= roundDuration && throwsRemaining == 0) {
                            roundTimer = 0f
                            round++
                            gravity += 25f
                            // Round 2 gives 2 + 1 = 3 throws and round 5 gives 6. The cap of 10 is
                            // reached at round 10.
                            throwsRemaining = minOf(2 + (round * 0.8f).toInt(), 10)
                            throwsIssued = 0
                            roundFlashes += RoundFlash(round)
                        }

                        // Lancement rapide au sein du round (jamais régulier)
                        if (throwsRemaining > 0) {
                            // Round 1 gives 0.97 s. The 0.15 s floor holds from round 29.
                            val maxInterval = maxOf(0.15f, (1000f - round * 30f) / 1000f)
                            throwTimer += eff
                            // The threshold is drawn again every frame from the range [0.1,
                            // maxInterval). Gaps between throws are therefore irregular and tend
                            // toward the shorter end.
                            if (throwTimer >= Random.nextFloat() * (maxInterval - 0.1f) + 0.1f) {
                                throwTimer = 0f
                                // The index is passed before it is incremented, so the first throw
                                // of each wave gets 0.
                                spawnObject(throwsIssued, gravity)
                                throwsIssued++
                                throwsRemaining--
                            }
                        }

                        // ── Bot Fruit Ninja FSM ───────────────────────────────
                        when (aiPhase) {
                            FnAiPhase.IDLE -> {
                                aiCooldown -= eff

                                // Curseur idle : dérive vers le centre du canvas
                                cursorX += (w / 2f - cursorX) * eff * 2f
                                cursorY += (h / 2f - cursorY) * eff * 2f

                                if (aiCooldown <= 0f) {
                                    aiDecide(gravity)
                                }
                            }

                            FnAiPhase.APPROACH -> {
                                // Déplacement rapide du curseur vers le point de départ du swipe
                                val dx   = swipeFromX - cursorX
                                val dy   = swipeFromY - cursorY
                                val dist = sqrt(dx * dx + dy * dy)
                                val approachSpeed = 1080f  // px/s

                                // Accroche aussi quand le pas de ce frame dépasserait la cible
                                if (dist <= 6f || dist <= approachSpeed * eff) {
                                    cursorX = swipeFromX; cursorY = swipeFromY
                                    aiPhase = FnAiPhase.SWIPE; swipeT = 0f
                                    sliceLineAge = 0f
                                } else {
                                    cursorX += (dx / dist) * approachSpeed * eff
                                    cursorY += (dy / dist) * approachSpeed * eff
                                }
                            }

                            FnAiPhase.SWIPE -> {
                                // Avancement par distance arclength → vitesse constante
                                swipeT = (swipeT + currentSwipeSpeed * eff).coerceAtMost(1f)

                                // Sauvegarder la position précédente avant mise à jour
                                val prevX = cursorX; val prevY = cursorY

                                // Arc de cercle entre arcAngStart et arcAngEnd
                                val angle = arcAngStart + (arcAngEnd - arcAngStart) * swipeT
                                cursorX = arcCx + arcR * cos(angle)
                                cursorY = arcCy + arcR * sin(angle)

                                // Détection de collisions sur le segment (prevX,prevY)→(cursorX,cursorY)
                                swipeFromX = prevX; swipeFromY = prevY
                                val newPhase = checkSliceCollisions(phase)
                                if (newPhase != phase) { phase = newPhase; outcomeTimer = 3.5f }

                                if (swipeT >= 1f) {
                                    aiPhase = FnAiPhase.IDLE
                                    aiCooldown = Random.nextInt(1, 4) / 60f  // 17–50 ms idle
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // ── Cache de texte émoji (stable entre recompositions) ───────────────────
    val emojiTextCache = remember { hashMapOf<String, Any>() }

    // ── Rendu Canvas ──────────────────────────────────────────────────────────
    Canvas(
        modifier = modifier
            .fillMaxSize()
            .onSizeChanged { onCanvasSizeChanged(
                updateW = { w = it }, updateH = { h = it }, size = it
            ) }
    ) {
        drawScene(
            juiceParticles = juiceParticles,
            sliceHalves = sliceHalves,
            gameObjs = gameObjs,
            bombExplosions = bombExplosions,
            textMeasurer = textMeasurer,
            bombOverlayAlpha = bombOverlayAlpha,
            emojiTextCache = emojiTextCache,
            getSwipeT = { swipeT },
            getSliceLineAge = { sliceLineAge },
            getArcAngStart = { arcAngStart },
            getArcAngEnd = { arcAngEnd },
            arcCx = arcCx,
            arcR = arcR,
            arcCy = arcCy,
            missedFruits = missedFruits,
            w = w,
            phase = phase,
            gameTimeLeft = gameTimeLeft,
            h = h,
            score = score,
        )
    }
}
