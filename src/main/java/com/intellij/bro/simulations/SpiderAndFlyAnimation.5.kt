package com.intellij.bro.simulations

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import com.intellij.bro.utils.SimulationColors
import kotlin.math.sqrt
import kotlin.ranges.coerceAtLeast

// This file holds part of the spider-and-fly animation: the web drawing code, which
// strokes the strands and then the curved rings. It uses these members declared elsewhere:
//   Strand.p0: Offset
//   Strand.p1: Offset
//   RingLayer.pts: List<Offset>

private val webColor = SimulationColors.webStrand

private fun DrawScope.drawWeb(strands: List<Strand>, rings: List<RingLayer>) {
    val outlinePx = 2.5f
    val colorPx = 0.9f
    val outlineStroke = Stroke(width = outlinePx)
    val colorStroke = Stroke(width = colorPx)
    // Radial strands: black outline then web color.
    strands.forEach { s ->
        drawLine(Color.Black, s.p0, s.p1, outlinePx)
    }
    // A separate pass draws every colored line after all outlines, so no black outline is painted
    // over an earlier strand's color where strands meet.
    strands.forEach { s ->
        drawLine(webColor, s.p0, s.p1, colorPx)
    }
    // Spiral rings: each ring is drawn as a smooth closed curve through its points.
    rings.forEach { ring ->
        if (ring.pts.size < 2) return@forEach
        val path = Path()
        path.moveTo(ring.pts[0].x, ring.pts[0].y)
        for (idx in ring.pts.indices) {
            val cur = ring.pts[idx]
            val next = ring.pts[(idx + 1) % ring.pts.size]
            // Bulge sideways from the chord midpoint so the chord looks like a curve, not a segment.
            val mx = (cur.x + next.x) / 2f
            val my = (cur.y + next.y) / 2f
            val dx = next.x - cur.x
            val dy = next.y - cur.y
            // The floor stops a division by zero when two consecutive points coincide; the control
            // point then sits on the midpoint.
            val len = sqrt(dx * dx + dy * dy).coerceAtLeast(0.001f)
            val bulge = 12f
            // This offsets the midpoint 12px along the chord's perpendicular. For example, from
            // (0,0) to (10,0) the control point is (5,12).
            val cx = mx + (-dy / len) * bulge
            val cy = my + (dx / len) * bulge
            path.quadraticTo(cx, cy, next.x, next.y)
        }
        path.close()
        drawPath(path, Color.Black, style = outlineStroke)
        drawPath(path, webColor, style = colorStroke)
    }
}
