package com.intellij.bro.simulations

import androidx.compose.ui.geometry.Offset
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.random.Random

// ── Web generation ────────────────────────────────────────────────────────────

private fun generateWeb(w: Float, h: Float): Triple<List<Strand>, List<RingLayer>, List<WebNode>> {
    val minDim = min(w, h)
    val cx     = w / 2 + (Random.nextFloat() * 2 - 1) * minDim * 0.08f
    val cy     = h / 2 + (Random.nextFloat() * 2 - 1) * minDim * 0.08f

    // The upper bound is exclusive, giving 20 to 27 strands.
    val strandCount = Random.nextInt(20, 28)
    val strands = MutableList(strandCount) { i ->
        val baseAngle = i * (2 * PI.toFloat() / strandCount)
        val jitter    = (Random.nextFloat() * 2 - 1) * 0.17453294f   // ±10°
        val angle     = baseAngle + jitter
        val dx = cos(angle); val dy = sin(angle)
        // Distance along the strand's direction to the nearest canvas edge, the smaller of the x
        // and y limits. coerceAtLeast keeps near-zero components from dividing by zero.
        val maxDist = when {
            dx > 0f -> min((w - cx) / dx.coerceAtLeast(0.001f),
                if (dy > 0f) (h - cy) / dy.coerceAtLeast(0.001f) else cy   / (-dy).coerceAtLeast(0.001f))
            dx < 0f -> min(cx / (-dx).coerceAtLeast(0.001f),
                if (dy > 0f) (h - cy) / dy.coerceAtLeast(0.001f) else cy   / (-dy).coerceAtLeast(0.001f))
            dy > 0f -> (h - cy) / dy.coerceAtLeast(0.001f)
            else     -> cy     / (-dy).coerceAtLeast(0.001f)
        }
        val len = maxDist * (0.92f + Random.nextFloat() * 0.08f)   // 92–100% of limit
        Strand(Offset(cx, cy), Offset(cx + dx * len, cy + dy * len))
    }

    val ringCount = Random.nextInt(10, 16)
    val rings = MutableList(ringCount) { r ->
        val frac = (r + 1).toFloat() / (ringCount + 1)
        val pts = strands.map { s ->
            val j = 1f + (Random.nextFloat() * 2 - 1) * 0.06f
            val t = frac * j
            Offset(s.p0.x + (s.p1.x - s.p0.x) * t,
                s.p0.y + (s.p1.y - s.p0.y) * t)
        }.toMutableList()
        RingLayer(pts)
    }

    val webNodes = buildList {
        rings.forEach { ring -> ring.pts.forEach { pt -> add(WebNode(pt.x, pt.y)) } }
        strands.forEach { s  -> add(WebNode(s.p1.x, s.p1.y)) }   // wall-contact corners
    }

    return Triple(strands, rings, webNodes)
}


// ── Leg-tip anchors ───────────────────────────────────────────────────────────

private fun generateLegAnchors(
    strands: List<Strand>,
    rings:   List<RingLayer>,
): List<LegAnchor> {
    val anchors = mutableListOf<LegAnchor>()
    for (s in strands) {
        val dx = s.p1.x - s.p0.x; val dy = s.p1.y - s.p0.y
        for (i in 1..10) {
            // 1/11 to 10/11 skips both the hub and the wall end.
            val t = i / 11f
            anchors += LegAnchor(s.p0.x + dx * t, s.p0.y + dy * t)
        }
    }
    for (ring in rings) {
        val pts = ring.pts
        for (i in pts.indices) {
            // The modulo wraps the last point back to the first, closing the ring.
            val curr = pts[i];  val next = pts[(i + 1) % pts.size]
            val cnt  = Random.nextInt(1, 3)
            for (k in 0 until cnt) {
                val t = Random.nextFloat()
                anchors += LegAnchor(
                    curr.x + (next.x - curr.x) * t,
                    curr.y + (next.y - curr.y) * t)
            }
        }
    }
    return anchors
}
