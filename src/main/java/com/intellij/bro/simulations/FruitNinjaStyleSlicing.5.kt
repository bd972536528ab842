package com.intellij.bro.simulations

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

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
    val candidates = gameObjs.filter { it.alive && !it.sliced }
    if (candidates.isEmpty()) { aiCooldownState.floatValue = 0.1f; return }

    // Pre-compute bomb apex positions to penalise nearby targets
    val bombs = candidates.filter { it.isBomb }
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
        // Zero gravity is skipped because tc and tourgency divide by gravity.
        if (obj.gravity == 0f) continue

        val dxCur = obj.x - cursorXState.floatValue
        val dyCur = obj.y - cursorYState.floatValue
        val distFromCursor = sqrt(dxCur * dxCur + dyCur * dyCur)
        // 1080 acts as cursor speed in px per second, plus 80 px slack and 0.05 s lead; e.g. 1000
        // px away gives 1080/1080 + 0.05 = 1.05 s.
        val approachDelay  = (distFromCursor + 80f) / 1080f + 0.05f

        val px = obj.x + obj.vx * approachDelay
        val py = obj.y + obj.vy * approachDelay + 0.5f * obj.gravity * approachDelay * approachDelay

        val clampedPx: Float; val clampedPy: Float
        // If the projection lands below the floor, aim at the apex instead, capped at floor minus
        // radius, so the aim point stays on screen.
        if (py > hState.floatValue - obj.radius) {
            val tc = maxOf(0f, -obj.vy / obj.gravity)
            clampedPx = obj.x + obj.vx * tc
            clampedPy = (obj.y + obj.vy * tc + 0.5f * obj.gravity * tc * tc)
                .coerceAtMost(hState.floatValue - obj.radius)
        } else { clampedPx = px; clampedPy = py }

        // Penalty for targets that would land near a bomb apex
        var bombPenalty = 0f
        // Any fruit projected within 90 px of a bomb apex gets 99999 added, so it wins only if
        // every candidate is penalised.
        for ((bx, by) in bombApexes) {
            val dx = clampedPx - bx; val dy = clampedPy - by
            if (dx*dx + dy*dy < 90f * 90f) { bombPenalty = 99999f; break }
        }

        // Time until the fruit's bottom edge meets the floor height, from y + vy·t + ½g·t² = h.
        // Only fruits already moving down (vy ≥ 0) get it; rising fruits get 5 s, so they earn no
        // urgency.
        val tourgency = if (obj.vy >= 0f) {
            val disc = obj.vy * obj.vy + 2f * obj.gravity * (hState.floatValue - obj.y)
            if (disc > 0f) (-obj.vy + sqrt(disc)) / obj.gravity else 1.5f
        } else 5f

        val reachTime = approachDelay
        // The bonus applies only if the fruit lands within 1.5 s and the cursor arrives first;
        // e.g. 0.5 s left gives 2000 px off the score.
        val urgencyBonus = if (tourgency < 1.5f && reachTime < tourgency)
            (1.5f - tourgency) * 2000f else 0f

        val scoreDx = cursorXState.floatValue - clampedPx
        val scoreDy = cursorYState.floatValue - clampedPy
        val score = sqrt(scoreDx * scoreDx + scoreDy * scoreDy) - urgencyBonus + bombPenalty
        if (score < bestScore) {
            bestScore = score; bestObj = obj
            bestTargetX = clampedPx; bestTargetY = clampedPy
        }
    }

    // With no fruit to aim at, retry after a 0.1 cooldown.
    val target = bestObj ?: run { aiCooldownState.floatValue = 0.1f; return }

    // Occasional "dud" swipe
    val isDud = Random.nextFloat() < 0.02f
    // A dud is off by 10 to 20 px on each axis, with a random sign.
    val jx = if (isDud) (Random.nextFloat() * 10f + 10f) * if (Random.nextBoolean()) 1f else -1f else 0f
    val jy = if (isDud) (Random.nextFloat() * 10f + 10f) * if (Random.nextBoolean()) 1f else -1f else 0f
    val finalX = bestTargetX + jx
    val finalY = bestTargetY + jy

    // Perpendicular arc: bend left or right of the fruit so the tip passes ON the orb
    val fruitAngle = Random.nextFloat() * 2 * PI.toFloat()
    val perpSign   = if (Random.nextBoolean()) 1f else -1f
    val perpAngle  = fruitAngle + (PI.toFloat() / 2f) * perpSign
    val arcRadius  = 60f + Random.nextFloat() * 25f
    // The centre sits one radius from the target, so the target lies on the arc's circle.
    arcCxState.floatValue = finalX + cos(perpAngle) * arcRadius
    arcCyState.floatValue = finalY + sin(perpAngle) * arcRadius
    arcRState.floatValue = arcRadius

    // Sweep centred on the fruit
    val angleToFruit  = atan2(finalY - arcCyState.floatValue, finalX - arcCxState.floatValue)
    val speedMult     = listOf(1f, 1.4f, 2f).random()
    val lengthMult    = listOf(1f, 1.2f, 1.4f, 1.6f).random()
    // Half-sweep is 0.75 to 1.0 rad, times 1 to 1.6, so up to 1.6 rad each side.
    val halfSweep     = (0.75f + Random.nextFloat() * 0.25f) * lengthMult

    currentSwipeSpeedState.floatValue = 5.4f * speedMult
    arcAngStartState.floatValue = angleToFruit - halfSweep
    arcAngEndState.floatValue = angleToFruit + halfSweep
    swipeFromXState.floatValue = arcCxState.floatValue + arcRadius * cos(arcAngStartState.floatValue)
    swipeFromYState.floatValue = arcCyState.floatValue + arcRadius * sin(arcAngStartState.floatValue)

    aiPhaseState.value = FnAiPhase.APPROACH

    val label = "🎯 ${target.fruitDef?.emoji ?: "💣"}"
    aiLabelState.value = label
    aiLabelAgeState.floatValue = 0f
}

// ─── Collision: slicing cursor line ──────────────────────────────────────────

private fun checkSliceCollisions(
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
    // LOSE is kept even while the remaining objects are still checked this pass.
    var newPhase = currentPhase
    
    val ax = swipeFromXState.floatValue; val ay = swipeFromYState.floatValue
    val bx = cursorXState.floatValue;    val by = cursorYState.floatValue
    val segDx = bx - ax; val segDy = by - ay
    val segLen2 = segDx*segDx + segDy*segDy
    gameObjs.forEach { obj ->
        if (!obj.alive || obj.sliced) return@forEach
        // Closest point on the swipe segment. A near-zero-length segment is treated as the point
        // (ax, ay).
        val t = if (segLen2 < 0.001f) 0f
        else (((obj.x-ax)*segDx + (obj.y-ay)*segDy) / segLen2).coerceIn(0f, 1f)
        val nearX = ax + t*segDx; val nearY = ay + t*segDy
        val distX = obj.x - nearX; val distY = obj.y - nearY
        if (distX*distX + distY*distY < obj.radius*obj.radius) {
            if (obj.isBomb) {
                // 5% → death; 95% → dodge
                if (Random.nextFloat() < 0.05f) {
                    obj.alive = false; obj.sliced = true
                    triggerBombExplosion(bombExplosions, bombOverlayAlphaState, obj)
                    newPhase = FnPhase.LOSE
                } else {
                    aiLabelState.value = "💣 dodged!"; aiLabelAgeState.floatValue = 0f
                }
            } else {
                obj.sliced = true; obj.alive = false
                spawnSliceHalves(sliceHalves, obj)
                if (Random.nextFloat() < 0.7f) spawnJuiceParticles(juiceParticles, obj)
                scoreState.intValue = scoreState.intValue + 1
            }
        }
    }
    return newPhase
}

// ─── Size handler helper ──────────────────────────────────────────────────────
// (called inline via onSizeChanged)

private fun updateSize(
    wState: MutableFloatState,
    hState: MutableFloatState,
    size: IntSize
) {
    wState.floatValue = size.width.toFloat()
    hState.floatValue = size.height.toFloat()
}
