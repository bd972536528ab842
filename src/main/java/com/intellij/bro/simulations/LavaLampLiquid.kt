/*
 * Simulates lava-lamp metaballs and draws them in Compose, either with a Skia runtime shader or a
 * CPU-sampled pixel grid. A LaunchedEffect frame loop waits for a nonzero canvas size and seeds
 * starting blobs for the active renderer. Each frame it then advances scaled time, adapts quality
 * from a smoothed FPS, pulls the base blob home, morphs shapes, exchanges heat, applies forces and
 * bounces, merges, splits and buds blobs, and moves the phantom floor blobs. In grid mode it also
 * builds a GridSnapshot. The Canvas reads the same remembered state: it draws glow circles, then
 * either packs real and phantom blobs into shader uniforms for a scaled offscreen layer, or paints
 * the snapshot cells. A shader failure is caught and switches to the grid once.
 */
package com.intellij.bro.simulations

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.layer.CompositingStrategy
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.skiaPaint
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.intellij.bro.utils.SimulationColors
import com.intellij.openapi.diagnostic.Logger
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.jetbrains.skia.Data
import org.jetbrains.skia.RuntimeEffect
import kotlin.math.PI
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlin.math.sin
import kotlin.math.cos
import kotlin.random.Random
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

/**
 * Temperature at which buoyancy is zero; merged blobs start at it, and it is the fallback average
 * temperature where almost no field reaches a point.
 */
private const val NEUTRAL_TEMP = 0.5f
/**
 * Vertical acceleration per unit of temperature away from neutral; screen y grows downward, so at
 * temperature 0.7 the term is (0.5 - 0.7) * 300 = -60 and the blob rises.
 */
private const val BUOYANCY_STRENGTH = 300f
/**
 * Velocity multiplier applied once per frame to non-base blobs; it is not scaled by dt.
 */
private const val DRAG = 0.985f
/**
 * Amplitude of the sinusoidal horizontal acceleration that keeps blobs swaying.
 */
private const val JITTER_AMP = 40f
/**
 * Heating and cooling rate; the loop multiplies it by the zone overlap, the scaled dt and 3.
 */
private const val TEMP_EXCHANGE_RATE = 0.012f
/**
 * Field level treated as the blob surface; the shader ramps alpha over 0.62 to 1.62 times it and
 * core tint over 1 to 3 times it.
 */
private const val FIELD_THRESHOLD = 1f
/**
 * Blobs at or above this temperature may merge, and blobs above it may split.
 */
private const val HOT_THRESHOLD = 0.68f
/**
 * Shape wobble starts above this temperature and reaches full strength at 1.0.
 */
private const val COLD_THRESHOLD = 0.32f
/**
 * Top fraction of the canvas height where blobs cool.
 */
private const val ZONE_FRACTION = 0.22f
/**
 * Numerator of the inverse-square push between overlapping blobs.
 */
private const val REPULSION_STRENGTH = 18000f
/**
 * Numerator of the inverse-square push away from the pointer.
 */
private const val MOUSE_REPULSION = 12000f
/**
 * A hot blob must exceed this radius to split in grid mode.
 */
private const val CPU_SPLIT_MIN_RADIUS = 100f
/**
 * Split radius threshold in shader mode.
 */
private const val SHADER_SPLIT_MIN_RADIUS = 88f
/**
 * Per-second split chance, sampled each frame as probability times scaled dt.
 */
private const val SPLIT_PROB_PER_SEC = 0.18f
/**
 * Two hot blobs merge when their centres are closer than 0.45 times the sum of their radii.
 */
private const val MERGE_DIST_FACTOR = 0.45f
/**
 * Upper limit on a merged blob's radius in grid mode.
 */
private const val CPU_MAX_RADIUS = 170f
/**
 * Upper limit on a merged blob's radius in shader mode.
 */
private const val SHADER_MAX_RADIUS = 135f
/**
 * Blob count limit in grid mode; splitting and budding stop at it.
 */
private const val CPU_MAX_BLOB_COUNT = 5
/**
 * Blob count limit in shader mode; 8 real plus 8 phantom blobs exactly fill the 16 shader slots.
 */
private const val SHADER_MAX_BLOB_COUNT = 8
/**
 * Blobs larger than this (148) count as base blobs: weaker buoyancy, stronger drag, a temperature
 * cap and budding.
 */
private const val CPU_BLOSSOM_RADIUS = CPU_MAX_RADIUS - 22f
/**
 * Base-blob radius threshold in shader mode (124).
 */
private const val SHADER_BLOSSOM_RADIUS = SHADER_MAX_RADIUS - 11f
/**
 * Base blobs are held at or below 0.6, under HOT_THRESHOLD, so they never take part in merging or
 * splitting.
 */
private const val BLOSSOM_CAP_TEMP = 0.6f
/**
 * Per-second chance that a warm base blob buds off a smaller blob.
 */
private const val BUD_PROB_PER_SEC = 0.14f
/**
 * Receives the warning logged when the shader renderer fails.
 */
private val LOG = Logger.getInstance("com.intellij.bro.simulations.LavaLampLiquid")

/**
 * Hermite ease from 0 at edge0 to 1 at edge1, clamped outside; x halfway between the edges gives
 * 0.5.
 */
private fun smoothstep(edge0: Float, edge1: Float, x: Float): Float {
  val t = ((x - edge0) / (edge1 - edge0)).coerceIn(0f, 1f)
  return t * t * (3f - 2f * t)
}

/**
 * Grows the floor radius with width but not below 72; widths under about 518 px give 72, and width
 * 720 gives 100.
 */
private fun targetPhantomFloorRadius(canvasWidth: Float): Float =
  max(PHANTOM_FLOOR_MIN_RADIUS, canvasWidth / 7.2f)

/**
 * glowAlpha is set after construction rather than passed to Blob; startup blobs default it to
 * fully visible.
 */
private fun createBlob(
  x: Float,
  y: Float,
  vx: Float,
  vy: Float,
  radius: Float,
  temperature: Float,
  phaseX: Float,
  glowAlpha: Float = 1f,
): Blob = Blob(x, y, vx, vy, radius, temperature, phaseX).also { it.glowAlpha = glowAlpha }

/**
 * Five shader-mode blobs; the first is the base, tangent to the bottom at centre with phaseX 0 so
 * the base-blob lookup in the loop finds it, and radius 138 above the 124 base threshold. The
 * others start warm (0.60, 0.71) and rise, or cool (0.38, 0.28) and sink.
 */
private fun createShaderStartupBlobs(canvasWidth: Float, canvasHeight: Float): List<Blob> {
  val baseRadius = SHADER_BASE_BLOB_RADIUS
  val centerX = canvasWidth * 0.5f
  // Puts the base blob's lower edge exactly on the canvas bottom.
  val bottomY = canvasHeight - baseRadius
  return buildList(SHADER_MAX_BLOB_COUNT) {
    add(createBlob(centerX, bottomY, 0f, 0f, baseRadius, 0.46f, 0f))
    add(createBlob(centerX - canvasWidth * 0.16f, canvasHeight * 0.73f, 9f, -18f, 106f, 0.60f, 0.90f))
    add(createBlob(centerX + canvasWidth * 0.14f, canvasHeight * 0.68f, -8f, -22f, 98f, 0.71f, 2.20f))
    add(createBlob(centerX - canvasWidth * 0.09f, canvasHeight * 0.48f, 14f, -8f, 78f, 0.38f, 3.60f))
    add(createBlob(centerX + canvasWidth * 0.11f, canvasHeight * 0.36f, -12f, 6f, 70f, 0.28f, 5.10f))
  }
}

/**
 * Four grid-mode blobs; the base has radius 150, just above the 148 base threshold, and phaseX 0
 * for the base-blob lookup.
 */
private fun createCpuStartupBlobs(canvasWidth: Float, canvasHeight: Float): List<Blob> {
  val baseRadius = CPU_BASE_BLOB_RADIUS
  val centerX = canvasWidth * 0.5f
  val bottomY = canvasHeight - baseRadius
  return buildList(CPU_MAX_BLOB_COUNT) {
    add(createBlob(centerX, bottomY, 0f, 0f, baseRadius, 0.44f, 0f))
    add(createBlob(centerX - canvasWidth * 0.14f, canvasHeight * 0.74f, 8f, -14f, 122f, 0.57f, 1.10f))
    add(createBlob(centerX + canvasWidth * 0.12f, canvasHeight * 0.58f, -10f, -16f, 102f, 0.66f, 2.80f))
    add(createBlob(centerX - canvasWidth * 0.08f, canvasHeight * 0.34f, 11f, 4f, 84f, 0.31f, 4.20f))
  }
}

// Morph shapes. Coefficients weight the cos/sin harmonics:
// [cos2θ, sin2θ, cos3θ, sin3θ, cos5θ, sin5θ, cos7θ]
internal val SHAPE_PRESETS: Array<FloatArray> = arrayOf(
  floatArrayOf( 0.00f,  0.00f,  0.00f,  0.00f,  0.00f,  0.00f,  0.00f),  // perfect circle
  floatArrayOf( 0.32f,  0.00f,  0.00f,  0.00f,  0.00f,  0.00f,  0.00f),
  floatArrayOf(-0.32f,  0.00f,  0.00f,  0.00f,  0.00f,  0.00f,  0.00f),
  floatArrayOf( 0.18f,  0.00f,  0.22f,  0.00f,  0.00f,  0.00f,  0.00f),
  floatArrayOf( 0.00f,  0.00f,  0.00f,  0.00f,  0.26f,  0.00f,  0.00f),
  floatArrayOf( 0.00f,  0.00f,  0.14f,  0.00f,  0.14f,  0.00f,  0.13f),
)

/**
 * Quality adapts only outside the 50 to 70 FPS band: below it quality drops, above it quality
 * rises, inside it nothing changes.
 */
private const val TARGET_FPS_MIN = 50f
private const val TARGET_FPS_MAX = 70f
/**
 * Coarsest grid spacing in pixels; larger steps mean fewer samples.
 */
private const val GRID_MAX = 14f
/**
 * Finest grid spacing, also set when the shader falls back.
 */
private const val GRID_MIN = 6f
/**
 * Lowest shader resolution scale; the shader itself clamps canvasInfo.z to it as well.
 */
private const val MIN_SHADER_RESOLUTION_SCALE = 0.4f
/**
 * Shader scale change per adaptation tick; from 1.0 it goes 0.85, 0.7, 0.55, then 0.4.
 */
private const val SHADER_RESOLUTION_STEP = 0.15f
/**
 * Size of each uniform array; the packer writes exactly this many slots, so blobs past the 16th
 * are not sent.
 */
private const val LAVA_SHADER_BLOB_CAP = 16
private const val SHADER_RADIUS_SCALE = 0.95f
private const val SHADER_FIELD_SCALE = 0.92f
private const val SHADER_WOBBLE_SCALE = 0.12f
/**
 * Radius the base blob is pulled towards in grid mode.
 */
private const val CPU_BASE_BLOB_RADIUS = 150f
private const val SHADER_BASE_BLOB_RADIUS = 138f
/**
 * Fraction per scaled second by which the base blob closes the gap to its rest pose; at 60 FPS
 * about 0.04 per frame.
 */
private const val BASE_BLOB_FOLLOW_RATE = 2.4f
private const val PHANTOM_FLOOR_MIN_RADIUS = 72f
/**
 * How far below the canvas bottom the phantom floor sits at the minimum floor radius.
 */
private const val PHANTOM_FLOOR_Y_OFFSET = 48f
/**
 * In grid mode, split and bud chances ramp from 0 to full over the first 12 seconds of scaled
 * time.
 */
private const val STARTUP_BLOB_CREATION_RAMP_SECONDS = 12f

/**
 * Each variant is compiled on first use and reused afterwards; first use happens inside the Canvas
 * try block, so a compile error takes the fallback path.
 */
private val LavaLampBlurredShaderEffect: RuntimeEffect by lazy { createLavaLampShaderEffect(true) }
private val LavaLampSharpShaderEffect: RuntimeEffect by lazy { createLavaLampShaderEffect(false) }

// Builds the metaball shader; blurEdges selects premultiplied soft edges or edge-tinted sharp edges.
private fun createLavaLampShaderEffect(blurEdges: Boolean): RuntimeEffect {
  // Blurred edges return colour multiplied by alpha with a core boost. Sharp edges blend towards
  // lavaEdge where the field is near the threshold and return the colour with that alpha
  // unmultiplied.
  val edgeColorLogic = if (blurEdges) {
    "float outAlpha = alpha * (0.7 + coreT * 0.3);\nreturn half4(color * outAlpha, outAlpha);"
  } else {
    "float edgeTint = cubicSmoothstep(0.0, 0.45, coreT);\ncolor = colorLerp(lavaEdge, color, edgeTint);\nreturn half4(color, alpha * (0.7 + coreT * 0.3));"
  }
  // Each $ placeholder is replaced by the Kotlin value when the string is built, so the SkSL uses
  // the same thresholds, scales and colours as the grid path. evaluateField sums rEff²/d² per blob
  // out to six radii, fading from about 3.9 radii, with wobble from the 2θ and 3θ harmonics only.
  // At full resolution a 3×3 kernel (0.28 + 4 × 0.115 + 4 × 0.065 = 1.0) is mixed 72/28 with a
  // four-tap average. At reduced scale the point is snapped to blocks of up to 3.6 display pixels
  // and sampled once.
  return RuntimeEffect.makeForShader(
    """
        uniform vec4 canvasInfo;
        uniform vec4 blobData[$LAVA_SHADER_BLOB_CAP];
        uniform vec4 blobMorphA[$LAVA_SHADER_BLOB_CAP];
        uniform vec4 blobMorphB[$LAVA_SHADER_BLOB_CAP];

        float cubicSmoothstep(float edge0, float edge1, float x) {
            float t = clamp((x - edge0) / (edge1 - edge0), 0.0, 1.0);
            return t * t * (3.0 - 2.0 * t);
        }

        vec2 evaluateField(vec2 p) {
            float fieldSum = 0.0;
            float tempWeightedSum = 0.0;

            for (int i = 0; i < $LAVA_SHADER_BLOB_CAP; ++i) {
                vec4 blob = blobData[i];
                if (blob.z <= 0.0) continue;

                float dx = p.x - blob.x;
                float dy = p.y - blob.y;
                float d2 = dx * dx + dy * dy;
                if (d2 <= 0.01) continue;

                float cutoffSq = blob.z * blob.z * 36.0;
                if (d2 > cutoffSq) continue;
                float cutoffFade = 1.0 - cubicSmoothstep(cutoffSq * 0.42, cutoffSq, d2);

                float wobbleMag = clamp((blob.w - $COLD_THRESHOLD) / (1.0 - $COLD_THRESHOLD), 0.0, 1.0) * (0.30 * $SHADER_WOBBLE_SCALE);
                float d = sqrt(d2);
                float nx = dx / d;
                float ny = dy / d;
                float c2 = nx * nx - ny * ny;
                float s2 = 2.0 * ny * nx;
                float c3 = nx * c2 - ny * s2;
                float s3 = ny * c2 + nx * s2;
                float wobble =
                    wobbleMag * (
                        blobMorphA[i].x * c2 + blobMorphA[i].y * s2 +
                        blobMorphA[i].z * c3 + blobMorphA[i].w * s3
                    );
                wobble = clamp(wobble, -0.035, 0.035);
                float rEff = blob.z * $SHADER_RADIUS_SCALE * (1.0 + wobble);
                float contribution = (rEff * rEff / d2) * blobMorphB[i].w * $SHADER_FIELD_SCALE * cutoffFade;
                fieldSum += contribution;
                tempWeightedSum += contribution * blob.w;
            }

            return vec2(fieldSum, tempWeightedSum);
        }

        vec3 colorLerp(vec3 a, vec3 b, float t) {
            return mix(a, b, clamp(t, 0.0, 1.0));
        }

        vec2 filteredFieldAt(vec2 sampleCoord, float smoothStep) {
            vec2 centerEval = evaluateField(sampleCoord);
            vec2 evalLeft = evaluateField(sampleCoord + vec2(-smoothStep, 0.0));
            vec2 evalRight = evaluateField(sampleCoord + vec2(smoothStep, 0.0));
            vec2 evalUp = evaluateField(sampleCoord + vec2(0.0, -smoothStep));
            vec2 evalDown = evaluateField(sampleCoord + vec2(0.0, smoothStep));
            vec2 evalUpLeft = evaluateField(sampleCoord + vec2(-smoothStep, -smoothStep));
            vec2 evalUpRight = evaluateField(sampleCoord + vec2(smoothStep, -smoothStep));
            vec2 evalDownLeft = evaluateField(sampleCoord + vec2(-smoothStep, smoothStep));
            vec2 evalDownRight = evaluateField(sampleCoord + vec2(smoothStep, smoothStep));

            float smoothedField = (
                centerEval.x * 0.28 +
                (evalLeft.x + evalRight.x + evalUp.x + evalDown.x) * 0.115 +
                (evalUpLeft.x + evalUpRight.x + evalDownLeft.x + evalDownRight.x) * 0.065
            );
            float smoothedTemp = (
                centerEval.y * 0.28 +
                (evalLeft.y + evalRight.y + evalUp.y + evalDown.y) * 0.115 +
                (evalUpLeft.y + evalUpRight.y + evalDownLeft.y + evalDownRight.y) * 0.065
            );
            float aaOffset = 0.22 * smoothStep;
            vec2 aa0 = evaluateField(sampleCoord + vec2(-aaOffset, -aaOffset));
            vec2 aa1 = evaluateField(sampleCoord + vec2( aaOffset, -aaOffset));
            vec2 aa2 = evaluateField(sampleCoord + vec2(-aaOffset,  aaOffset));
            vec2 aa3 = evaluateField(sampleCoord + vec2( aaOffset,  aaOffset));
            float edgeField = (aa0.x + aa1.x + aa2.x + aa3.x) * 0.25;
            float edgeTemp = (aa0.y + aa1.y + aa2.y + aa3.y) * 0.25;
            return vec2(mix(smoothedField, edgeField, 0.28), mix(smoothedTemp, edgeTemp, 0.28));
        }

        half4 main(vec2 fragCoord) {
            float resolutionScale = clamp(canvasInfo.z, $MIN_SHADER_RESOLUTION_SCALE, 1.0);
            vec2 displayCoord = fragCoord / resolutionScale;
            float displayPixelSize = 1.0 / resolutionScale;
            float lowResT = clamp((1.0 - resolutionScale) / (1.0 - $MIN_SHADER_RESOLUTION_SCALE), 0.0, 1.0);
            vec2 fieldEval;
            if (lowResT < 0.02) {
                float smoothStep = clamp(displayPixelSize * 0.55, 0.85, 2.4);
                fieldEval = filteredFieldAt(displayCoord, smoothStep);
            } else {
                float snapStep = mix(displayPixelSize, displayPixelSize * 3.6, lowResT);
                vec2 snappedCoord = (floor(displayCoord / snapStep) + 0.5) * snapStep;
                fieldEval = evaluateField(snappedCoord);
            }
            float fieldSum = fieldEval.x;
            float tempSum = fieldEval.y;

            float alpha = cubicSmoothstep($FIELD_THRESHOLD * 0.62, $FIELD_THRESHOLD * 1.62, fieldSum);
            if (alpha <= 0.01) {
                return half4(0.0);
            }

            float avgTemp = tempSum > 0.01 ? tempSum / max(fieldSum, 0.01) : $NEUTRAL_TEMP;
            vec3 lavaCold = vec3(${SimulationColors.lavaCold.red}, ${SimulationColors.lavaCold.green}, ${SimulationColors.lavaCold.blue});
            vec3 lavaEdge = vec3(${SimulationColors.lavaEdge.red}, ${SimulationColors.lavaEdge.green}, ${SimulationColors.lavaEdge.blue});
            vec3 lavaCore = vec3(${SimulationColors.lavaCore.red}, ${SimulationColors.lavaCore.green}, ${SimulationColors.lavaCore.blue});
            vec3 color = avgTemp < 0.5
                ? colorLerp(lavaCold, lavaEdge, avgTemp / 0.5)
                : colorLerp(lavaEdge, lavaCore, (avgTemp - 0.5) / 0.5);
            float coreT = cubicSmoothstep($FIELD_THRESHOLD, $FIELD_THRESHOLD * 3.0, fieldSum);
            $edgeColorLogic
        }
        """.trimIndent(),
  )
}

// Shared between the blurred and sharp shader variants.
private fun buildLavaLampShaderUniforms(
  canvasWidth: Float,
  canvasHeight: Float,
  resolutionScale: Float,
  time: Float,
  blobs: List<Blob>,
  phantomBlobs: Array<Blob>,
): Data {
  // 4 + 3 × 16 × 4 = 196 floats (784 bytes), written in the shader's declaration order:
  // canvasInfo, blobData, blobMorphA, blobMorphB.
  val floatCount = 4 + 3 * (LAVA_SHADER_BLOB_CAP * 4)
  val uniforms = FloatArray(floatCount)
  var cursor = 0
  uniforms[cursor++] = canvasWidth
  uniforms[cursor++] = canvasHeight
  uniforms[cursor++] = resolutionScale
  uniforms[cursor++] = time

  // Combine real blobs and phantom blobs into one slot list
  val allBlobs = ArrayList<Blob>(LAVA_SHADER_BLOB_CAP)
  // Real blobs come first, so if the total exceeds 16 it is phantom blobs that are left out.
  allBlobs.addAll(blobs)
  allBlobs.addAll(phantomBlobs)

  // blobData[16] = (x, y, radius, temperature)
  for (idx in 0 until LAVA_SHADER_BLOB_CAP) {
    // Empty slots get radius 0, which the shader skips via its blob.z <= 0 check.
    val b = allBlobs.getOrNull(idx)
    uniforms[cursor++] = b?.x ?: 0f
    uniforms[cursor++] = b?.y ?: 0f
    uniforms[cursor++] = b?.radius ?: 0f
    uniforms[cursor++] = b?.temperature ?: 0f
  }

  // blobMorphA[16] = morphCoeffs[0..3]
  for (idx in 0 until LAVA_SHADER_BLOB_CAP) {
    val b = allBlobs.getOrNull(idx)
    for (k in 0..3) {
      // Missing coefficients are sent as 0, a circle term.
      uniforms[cursor++] = b?.morphCoeffs?.getOrNull(k) ?: 0f
    }
  }

  // blobMorphB[16] = morphCoeffs[4..6] + glowAlpha
  for (idx in 0 until LAVA_SHADER_BLOB_CAP) {
    val b = allBlobs.getOrNull(idx)
    for (k in 4..6) {
      uniforms[cursor++] = b?.morphCoeffs?.getOrNull(k) ?: 0f
    }
    // glowAlpha rides in the w lane and scales the blob's field contribution in the shader.
    uniforms[cursor++] = b?.glowAlpha ?: 0f
  }

  // Each float is written as its IEEE bits in little-endian order; 1.0f (0x3F800000) becomes bytes
  // 00 00 80 3F.
  val bytes = ByteArray(uniforms.size * 4)
  var byteCursor = 0
  for (value in uniforms) {
    val bits = java.lang.Float.floatToIntBits(value)
    bytes[byteCursor++] = (bits and 0xFF).toByte()
    bytes[byteCursor++] = ((bits shr 8) and 0xFF).toByte()
    bytes[byteCursor++] = ((bits shr 16) and 0xFF).toByte()
    bytes[byteCursor++] = ((bits shr 24) and 0xFF).toByte()
  }
  return Data.makeFromBytes(bytes)
}

/**
 * Builds the stats lines for the host; shader mode at scale 0.85 with sharp edges gives Render
 * Shader, Resolution 85%, Edges Sharp.
 */
private fun buildLavaLampPerfStats(
  useShaderRenderer: Boolean,
  gridStep: Float,
  shaderResolutionScale: Float,
  blurEdges: Boolean,
): Array<String> = buildList {
  add("Render  ${if (useShaderRenderer) "Shader" else "Pixel Grid"}")
  if (useShaderRenderer) {
    add("Resolution  ${(shaderResolutionScale * 100f).roundToInt()}%")
    add("Edges  ${if (blurEdges) "Blurred" else "Sharp"}")
  } else add("Grid  ${gridStep.toInt()}px")
}.toTypedArray()

/**
 * playbackSpeed scales every simulation step. With repeat false, onCycleComplete fires every 180
 * scaled seconds. onExtraStats is called at start and then once per second. onShaderUnavailable
 * fires once when the shader path fails.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun LavaLampLiquid(
  modifier: Modifier = Modifier,
  playbackSpeed: Float = 1f,
  repeat: Boolean = false,
  useShaderVersion: Boolean = false,
  onCycleComplete: () -> Unit = {},
  onExtraStats: (Array<String>) -> Unit = {},
  onShaderUnavailable: () -> Unit = {},
) {
  // The frame loop runs in a LaunchedEffect(Unit) that never restarts, so it reads parameters
  // through these holders to see their latest values.
  val currentPlaybackSpeed = rememberUpdatedState(playbackSpeed)
  val currentRepeat = rememberUpdatedState(repeat)
  val currentOnCycleComplete = rememberUpdatedState(onCycleComplete)
  val currentUseShaderVersion = rememberUpdatedState(useShaderVersion)
  val currentOnShaderUnavailable = rememberUpdatedState(onShaderUnavailable)

  // The catch block launches the fallback here instead of writing state from inside the draw
  // lambda.
  val scope = rememberCoroutineScope()

  // Null while the pointer is outside; drives both repulsion and the halo.
  val mousePos = remember { mutableStateOf<Offset?>(null) }
  // Keyed on useShaderVersion, so toggling the flag clears a previous fallback and the shader is
  // tried again.
  val shaderFallbackTriggered = remember(useShaderVersion) { mutableStateOf(false) }
  // Mutated by the frame loop and read by the Canvas; blobs are mutable objects changed in place.
  val blobs = remember { mutableStateListOf<Blob>() }
  // Start at 500 and are replaced by the measured size in onSizeChanged.
  var w = remember { mutableFloatStateOf(500f) }
  var h = remember { mutableFloatStateOf(500f) }
  // Accumulated scaled seconds; drives jitter, phantom bobbing and the startup ramp, and is sent
  // as canvasInfo.w.
  val time = remember { mutableFloatStateOf(0f) }
  // Recomputed on every recomposition; reading shaderFallbackTriggered here makes a fallback
  // recompose into grid mode.
  val useShaderRenderer = currentUseShaderVersion.value && !shaderFallbackTriggered.value
  val currentUseShaderRenderer = rememberUpdatedState(useShaderRenderer)
  // Grid spacing in pixels, adjusted by the FPS loop and reset to 8 when useShaderVersion changes.
  val gridStep = remember(useShaderVersion) { mutableFloatStateOf(8f) }
  // Fraction of canvas resolution the shader layer is rendered at, adjusted by the FPS loop.
  val shaderResolutionScale = remember(useShaderVersion) { mutableFloatStateOf(1f) }
  // Exponential moving average of frame rate, starting at 60.
  val smoothedFps = remember { mutableFloatStateOf(60f) }
  // Latest grid-mode frame; set to null in shader mode.
  val gridSnapshot = remember { mutableStateOf<GridSnapshot?>(null) }
  // Reused every draw; its Skia shader is attached before drawing and detached after.
  val shaderPaint = remember { Paint() }
  val shaderLayer = rememberGraphicsLayer()
  // Randomly picks blurred or sharp shader edges; picked again when useShaderVersion changes.
  val blurEdges = remember(useShaderVersion) { Random.nextBoolean() }

  // Fixed floor blobs below the canvas bottom that keep the liquid pooled at the bottom.
  val nFloor = 8
  // Never added to blobs, so physics does not move them; the loop rewrites their position and
  // radius each frame and both renderers add their field. The fixed temperature 0.63 tints the
  // pooled liquid towards the core colour.
  val phantomBlobs = remember {
    Array(nFloor) { i ->
      Blob(0f, 0f, 0f, 0f, 1f, 0.63f, i * 1.1f).also { it.glowAlpha = 1f }
    }
  }

  // Switches to the pixel-grid renderer once; later failures are ignored.
  fun disableShaderRenderer() {
    // Guards against repeated failures calling back more than once.
    if (shaderFallbackTriggered.value) return
    shaderFallbackTriggered.value = true
    // Starts the grid at its finest spacing; the FPS loop coarsens it if frames are slow.
    gridStep.floatValue = GRID_MIN
    currentOnShaderUnavailable.value.invoke()
  }

  // Runs for the composable's lifetime; because the key is Unit, the startup blob set matches the
  // renderer active at launch, while later limits are re-read each frame.
  LaunchedEffect(Unit) {
    // Wait for a usable canvas size, then seed the starting blobs for the active renderer.
    snapshotFlow { w.floatValue to h.floatValue }.first { (width, height) -> width > 0f && height > 0f }
    if (currentUseShaderRenderer.value) {
      blobs.addAll(createShaderStartupBlobs(w.floatValue, h.floatValue))
    } else {
      blobs.addAll(createCpuStartupBlobs(w.floatValue, h.floatValue))
    }

    var cycleTimer = 0f
    var fpsTimer = 0f
    var lastTime = 0L

    // Seeds the timestamp from a real frame so the first step's dt is one frame, not the whole
    // uptime.
    lastTime = withFrameNanos { it }

    onExtraStats(buildLavaLampPerfStats(currentUseShaderRenderer.value, gridStep.floatValue, shaderResolutionScale.floatValue, blurEdges))

    while (true) {
      // One simulation step per frame; dt is measured from the previous frame's timestamp.
      withFrameNanos { nanos ->
        val dt = (nanos - lastTime) / 1_000_000_000f
        lastTime = nanos
        // Scaled time step used by all physics; playbackSpeed 0 freezes motion while FPS tracking
        // continues on real dt.
        val eff = dt * currentPlaybackSpeed.value
        time.floatValue += eff

        val shaderMode = currentUseShaderRenderer.value
        // Shader mode creates blobs at full rate from the start. In grid mode, at 6 scaled seconds
        // the ramp is smoothstep(0, 12, 6) = 0.5.
        val startupCreationRate =
          if (shaderMode) 1f else smoothstep(0f, STARTUP_BLOB_CREATION_RAMP_SECONDS, time.floatValue)
        val maxBlobCount = if (shaderMode) SHADER_MAX_BLOB_COUNT else CPU_MAX_BLOB_COUNT
        val splitMinRadius = if (shaderMode) SHADER_SPLIT_MIN_RADIUS else CPU_SPLIT_MIN_RADIUS
        val maxRadius = if (shaderMode) SHADER_MAX_RADIUS else CPU_MAX_RADIUS
        val blossomRadius = if (shaderMode) SHADER_BLOSSOM_RADIUS else CPU_BLOSSOM_RADIUS
        val baseBlobRadius = if (shaderMode) SHADER_BASE_BLOB_RADIUS else CPU_BASE_BLOB_RADIUS
        // Budded blobs get radius 96 to 114 in shader mode and 120 to 135 in grid mode.
        val budRadiusMin = if (shaderMode) 96f else 120f
        val budRadiusRange = if (shaderMode) 18f else 15f

        // Adaptive quality
        if (dt < 1f) {
          // A frame at 40 FPS moves an average of 60 to 60 × 0.9 + 40 × 0.1 = 58; gaps of a second
          // or more are ignored.
          smoothedFps.floatValue = smoothedFps.floatValue * 0.9f + 1f / dt * 0.1f
          fpsTimer += dt
          // Adapts quality once per second of real time.
          if (fpsTimer >= 1f) {
            fpsTimer = 0f
            if (currentUseShaderRenderer.value) {
              shaderResolutionScale.floatValue = when {
                smoothedFps.floatValue < TARGET_FPS_MIN ->
                  (shaderResolutionScale.floatValue - SHADER_RESOLUTION_STEP).coerceAtLeast(MIN_SHADER_RESOLUTION_SCALE)
                smoothedFps.floatValue > TARGET_FPS_MAX ->
                  (shaderResolutionScale.floatValue + SHADER_RESOLUTION_STEP).coerceAtMost(1f)
                else -> shaderResolutionScale.floatValue
              }
            } else {
              // Grid mode changes spacing by 2 px per tick, e.g. 8 to 10 to 12 to 14 under
              // sustained low FPS.
              val step = 2f
              gridStep.floatValue = when {
                smoothedFps.floatValue < TARGET_FPS_MIN -> (gridStep.floatValue + step).coerceAtMost(GRID_MAX)
                smoothedFps.floatValue > TARGET_FPS_MAX -> (gridStep.floatValue - step).coerceAtLeast(GRID_MIN)
                else -> gridStep.floatValue
              }
            }
            // Reports stats every tick, whether or not anything changed.
            onExtraStats(
              buildLavaLampPerfStats(
                currentUseShaderRenderer.value,
                gridStep.floatValue,
                shaderResolutionScale.floatValue,
                blurEdges,
              )
            )
          }
        }

        // Pull the base blob towards its resting spot at the bottom centre
        val baseBlob = blobs.firstOrNull { it.phaseX == 0f && it.radius > blossomRadius }
          ?: blobs.maxByOrNull { it.radius }
        if (baseBlob != null) {
          // Clamped at 1 so a long frame snaps the blob into place instead of overshooting.
          val followT = min(1f, eff * BASE_BLOB_FOLLOW_RATE)
          // Eases radius and position towards bottom centre, tangent to the floor.
          baseBlob.radius += (baseBlobRadius - baseBlob.radius) * followT
          baseBlob.x += (w.floatValue * 0.5f - baseBlob.x) * followT
          baseBlob.y += (h.floatValue - baseBlobRadius - baseBlob.y) * followT
          // Damps the base blob's velocity so forces cannot carry it far from its rest spot.
          baseBlob.vx *= 0.92f
          baseBlob.vy *= 0.84f
        }

        // Shape morphing between presets
        blobs.forEach { b ->
          if (b.morphT < 1f) {
            // While morphing, coefficients are a linear blend of the two presets; the hold timer
            // does not run until morphT reaches 1.
            b.morphT = min(1f, b.morphT + b.morphSpeed * eff)
            val from = SHAPE_PRESETS[b.fromPreset]
            val to = SHAPE_PRESETS[b.toPreset]
            for (k in 0 until 7) {
              b.morphCoeffs[k] = from[k] * (1f - b.morphT) + to[k] * b.morphT
            }
            // Skips the hold logic for this blob only.
            return@forEach
          }
          b.holdTimer -= eff
          if (b.holdTimer <= 0f) {
            b.fromPreset = b.toPreset
            // Adds 1 to size - 1 before the modulo, so the new target always differs from the
            // current one; with 6 presets, toPreset 5 and nextInt 0 give (5 + 1 + 0) % 6 = 0.
            b.toPreset = (b.toPreset + 1 + Random.nextInt(SHAPE_PRESETS.size - 1)) % SHAPE_PRESETS.size
            b.morphT = 0f
            // Morphs take about 1.4 to 4 scaled seconds (1 / 0.70 to 1 / 0.25), then hold for 1.5
            // to 5 seconds.
            b.morphSpeed = 0.25f + Random.nextFloat() * 0.45f
            b.holdTimer = 1.5f + Random.nextFloat() * 3.5f
          }
        }

        // Cooling at the top, heating at the bottom
        blobs.forEach { b ->
          val topZone = h.floatValue * ZONE_FRACTION
          // Blobs heat when their lower edge passes 78% of the height.
          val bottomZone = h.floatValue * 0.78f
          // Overlap is the part of the diameter inside the zone. With h 500, topZone 110, y 150
          // and r 60, the top edge is 90, overlap is 20 / 120 ≈ 0.17, and temperature falls about
          // 0.006 per scaled second, floored at 0.05.
          if (b.y - b.radius < topZone) {
            val overlap = ((topZone - (b.y - b.radius)) / (b.radius * 2f)).coerceIn(0f, 1f)
            b.temperature = (b.temperature - TEMP_EXCHANGE_RATE * overlap * eff * 3f).coerceAtLeast(0.05f)
          } else if (b.y + b.radius > bottomZone) {
            val overlap = ((b.y + b.radius - bottomZone) / (b.radius * 2f)).coerceIn(0f, 1f)
            b.temperature = (b.temperature + TEMP_EXCHANGE_RATE * overlap * eff * 3f).coerceAtMost(0.95f)
          }
          // Keeps base blobs under HOT_THRESHOLD; at 0.6 their reduced buoyancy still gives a
          // slight lift.
          if (b.radius > blossomRadius) {
            b.temperature = b.temperature.coerceAtMost(BLOSSOM_CAP_TEMP)
          }
        }

        // Blob-blob repulsion
        for (i in 0 until blobs.size) {
          for (j in i + 1 until blobs.size) {
            val bi = blobs[i]
            val bj = blobs[j]
            val dx = bi.x - bj.x
            val dy = bi.y - bj.y
            val d2 = dx * dx + dy * dy
            val minD = bi.radius + bj.radius
            // Acts within about 1.22 times the radius sum (square root of 1.5); the lower bound
            // avoids dividing by zero for coincident centres.
            if (d2 < minD * minD * 1.5f && d2 > 0.01f) {
              val d = sqrt(d2)
              val forceMag = REPULSION_STRENGTH / d2
              val nx = dx / d
              val ny = dy / d
              bi.vx += nx * forceMag * eff
              bi.vy += ny * forceMag * eff
              bj.vx -= nx * forceMag * eff
              bj.vy -= ny * forceMag * eff
            }
          }
        }

        // Mouse repulsion within 400 px
        mousePos.value?.let { mp ->
          blobs.forEach { b ->
            val dx = b.x - mp.x
            val dy = b.y - mp.y
            val d2 = dx * dx + dy * dy
            if (d2 in 0.01f..160000f) {
              val d = sqrt(d2)
              val forceMag = MOUSE_REPULSION / d2
              b.vx += dx / d * forceMag * eff
              b.vy += dy / d * forceMag * eff
            }
          }
        }

        // Buoyancy, jitter, drag and wall bounces
        blobs.forEach { b ->
          val isBase = b.radius > blossomRadius
          // Base blobs get quarter buoyancy and stronger drag so they stay pooled at the bottom.
          val buoyancy = if (isBase) 75f else BUOYANCY_STRENGTH
          b.vy += (NEUTRAL_TEMP - b.temperature) * buoyancy * eff
          // phaseX shifts each blob's sway so blobs do not move in lockstep.
          b.vx += sin(time.floatValue * 0.9f + b.phaseX) * JITTER_AMP * eff
          val drag = if (isBase) 0.97022504f else DRAG
          b.vx *= drag
          b.vy *= drag
          b.x += b.vx * eff
          b.y += b.vy * eff
          // The width check keeps the coerceIn bounds ordered, since coerceIn throws when the
          // minimum exceeds the maximum.
          if (w.floatValue > b.radius * 2 && (b.x - b.radius < 0f || b.x + b.radius > w.floatValue)) {
            b.vx = -b.vx
            b.x = b.x.coerceIn(b.radius, w.floatValue - b.radius)
          }
          // Bounces off the top, losing 30% of vertical speed.
          if (b.y - b.radius < 0f) {
            b.vy = -b.vy * 0.7f
            b.y = b.radius
          }
          // The same ordered-bounds guard as for width, applied to height.
          if (h.floatValue > b.radius * 2 && b.y + b.radius > h.floatValue) {
            b.vy = -b.vy * 0.7f
            b.y = h.floatValue - b.radius
          }
        }

        // Merge close hot blobs
        val mergedIndices = LinkedHashSet<Int>()
        val toAdd = ArrayList<Blob>()
        for (i in 0 until blobs.size) {
          if (i in mergedIndices) continue
          val bi = blobs[i]
          // Non-hot blobs are skipped, so exactly 0.68 still qualifies.
          if (bi.temperature < HOT_THRESHOLD) continue
          for (j in i + 1 until blobs.size) {
            if (j in mergedIndices) continue
            val bj = blobs[j]
            if (bj.temperature < HOT_THRESHOLD) continue
            val dx = bi.x - bj.x
            val dy = bi.y - bj.y
            val d = sqrt(dx * dx + dy * dy)
            // For radii 60 and 80 the merge distance is 140 × 0.45 = 63. The new radius is √(3600
            // + 6400) = 100, keeping total area, the position is area-weighted and the velocity a
            // plain average.
            if (d < (bi.radius + bj.radius) * MERGE_DIST_FACTOR) {
              val ri2 = bi.radius * bi.radius
              val rj2 = bj.radius * bj.radius
              // Area-preserving radius, capped at the renderer's maximum.
              val newR = sqrt(ri2 + rj2).coerceAtMost(maxRadius)
              toAdd.add(
                Blob(
                  (bi.x * ri2 + bj.x * rj2) / (ri2 + rj2),
                  (bi.y * ri2 + bj.y * rj2) / (ri2 + rj2),
                  (bi.vx + bj.vx) / 2f,
                  (bi.vy + bj.vy) / 2f,
                  newR,
                  NEUTRAL_TEMP,
                  bi.phaseX,
                )
              )
              // Only the first close partner of bi merges with it this frame.
              mergedIndices.add(i)
              mergedIndices.add(j)
              break
            }
          }
        }
        if (mergedIndices.isNotEmpty()) {
          // Resolves indices to blobs before removing anything, because removing by index would
          // shift later positions.
          val toRemove = mergedIndices.map { blobs[it] }
          toRemove.forEach { blobs.remove(it) }
          blobs.addAll(toAdd)
        }

        // Split large hot blobs in two
        if (blobs.size < maxBlobCount) {
          for (b in blobs.toList()) {
            // Only hot, large blobs above the lower fifth of the canvas split.
            if (b.temperature > HOT_THRESHOLD &&
              b.radius > splitMinRadius &&
              b.y < h.floatValue * 0.8f &&
              blobs.size + 2 <= maxBlobCount &&
              Random.nextFloat() < SPLIT_PROB_PER_SEC * startupCreationRate * eff
            ) {
              // frac of 0.3 to 0.7 splits the area; the square roots keep r1² + r2² = r², so r 120
              // at frac 0.5 gives two blobs of about 84.9.
              val frac = 0.3f + Random.nextFloat() * 0.4f
              val r1 = b.radius * sqrt(frac)
              val r2 = b.radius * sqrt(1f - frac)
              val angle = Random.nextFloat() * 2f * PI.toFloat()
              // Children start 0.65 × (r1 + r2) apart, above the 0.45 merge distance, so they do
              // not merge back at once.
              val sep = (r1 + r2) * 0.65f
              blobs.add(
                Blob(
                  b.x + cos(angle) * sep / 2f,
                  b.y + sin(angle) * sep / 2f,
                  b.vx + cos(angle) * 25f,
                  b.vy - 15f,
                  r1,
                  0.75f,
                  b.phaseX,
                )
              )
              // The second child moves opposite the first, and its phaseX differs by 1.2 so it
              // sways out of step.
              blobs.add(
                Blob(
                  b.x - cos(angle) * sep / 2f,
                  b.y - sin(angle) * sep / 2f,
                  b.vx - cos(angle) * 25f,
                  b.vy + 10f,
                  r2,
                  0.75f,
                  b.phaseX + 1.2f,
                )
              )
              b.temperature = NEUTRAL_TEMP
              blobs.remove(b)
            }
          }
        }

        // Bud small blobs off the base blob
        if (blobs.size < maxBlobCount) {
          // Only base-sized, warm blobs bud, one child per qualifying blob per frame at most,
          // while there is room.
          for (b in blobs.toList()) {
            if (b.radius > blossomRadius &&
              b.temperature > 0.46f &&
              blobs.size < maxBlobCount &&
              Random.nextFloat() < BUD_PROB_PER_SEC * startupCreationRate * eff
            ) {
              // The bud appears 0.82 radii above the parent's centre, within ±0.275 radii
              // horizontally. It starts moving up at 28 to 50 px per scaled second and takes the
              // parent's temperature.
              val budR = budRadiusMin + Random.nextFloat() * budRadiusRange
              val offsetX = (Random.nextFloat() - 0.5f) * b.radius * 0.55f
              blobs.add(
                Blob(
                  b.x + offsetX,
                  b.y - b.radius * 0.82f,
                  offsetX * 0.2f + (Random.nextFloat() - 0.5f) * 18f,
                  -28f - Random.nextFloat() * 22f,
                  budR,
                  b.temperature,
                  Random.nextFloat() * 6.28f,
                )
              )
              // Each bud cools the parent by 0.06, floored at 0.3, and cooling below 0.46 stops
              // further budding.
              b.temperature = (b.temperature - 0.06f).coerceAtLeast(0.3f)
            }
          }
        }

        // Fade in new blobs
        blobs.forEach { b ->
          b.glowAlpha = min(1f, b.glowAlpha + eff * 1.5f)
        }

        // Cycle tracking
        if (currentRepeat.value) {
          // In repeat mode the timer is held at zero, so onCycleComplete never fires.
          cycleTimer = 0f
        } else {
          cycleTimer += eff
          // Fires after 180 scaled seconds and starts the next cycle.
          if (cycleTimer >= 180f) {
            currentOnCycleComplete.value.invoke()
            cycleTimer = 0f
          }
        }

        // Phantom floor blobs
        val floorRadius = targetPhantomFloorRadius(w.floatValue)
        val floorDepth = PHANTOM_FLOOR_Y_OFFSET + (floorRadius - PHANTOM_FLOOR_MIN_RADIUS)
        for (k in 0 until nFloor) {
          phantomBlobs[k].x = w.floatValue * (k + 0.5f) / nFloor
          phantomBlobs[k].y = h.floatValue + floorDepth +
            sin(time.floatValue * (0.45f + k * 0.09f) + k * 1.8f) * 12f
          phantomBlobs[k].radius = floorRadius
        }

        // CPU pixel-grid field
        if (currentUseShaderRenderer.value) {
          // Shader mode keeps no grid data.
          gridSnapshot.value = null
        } else {
          // The + 2 and inclusive ranges push samples past the edges; width 500 at step 8 gives 62
          // + 2 = 64, so 65 columns with the last at 512 px.
          val cols = (w.floatValue / gridStep.floatValue).toInt() + 2
          val rows = (h.floatValue / gridStep.floatValue).toInt() + 2
          val newCells = ArrayList<RenderedCell>()
          for (row in 0..rows) {
            for (col in 0..cols) {
              val px = col * gridStep.floatValue
              val py = row * gridStep.floatValue
              var fieldSum = 0f
              var tempWeightedSum = 0f
              // Pass 0 sums the real blobs and pass 1 the phantom floor.
              for (pass in 0 until 2) {
                val list: Iterable<Blob> = if (pass == 0) blobs else phantomBlobs.asIterable()
                for (b in list) {
                  val dx = px - b.x
                  val dy = py - b.y
                  val d2 = dx * dx + dy * dy
                  if (d2 > 0.01f) {
                    // Ignores blobs more than six radii away; unlike the shader there is no fade
                    // before the cutoff.
                    val cutoffSq = b.radius * b.radius * 36f
                    if (!(d2 > cutoffSq)) {
                      // 0.68 equals 1 - COLD_THRESHOLD, so wobble grows from 0 at 0.32 to 0.3 at
                      // 1.0; temperature 0.66 gives 0.5 × 0.3 = 0.15.
                      val wobbleMag = ((b.temperature - COLD_THRESHOLD) / 0.68f).coerceIn(0f, 1f) * 0.3f
                      val d = sqrt(d2)
                      val nx = dx / d
                      val ny = dy / d
                      // Repeated complex multiplication of (nx, ny) yields cos nθ and sin nθ; the
                      // 4θ and 6θ terms are steps towards 5θ and 7θ, matching the SHAPE_PRESETS
                      // order.
                      val c2 = nx * nx - ny * ny
                      val s2 = 2f * ny * nx
                      val c3 = nx * c2 - ny * s2
                      val s3 = ny * c2 + nx * s2
                      val c4 = nx * c3 - ny * s3
                      val s4 = ny * c3 + nx * s3
                      val c5 = nx * c4 - ny * s4
                      val s5 = ny * c4 + nx * s4
                      val c6 = nx * c5 - ny * s5
                      val s6 = ny * c5 + nx * s5
                      val c7 = nx * c6 - ny * s6
                      val wobble = wobbleMag * (
                        b.morphCoeffs[0] * c2 +
                          b.morphCoeffs[1] * s2 +
                          b.morphCoeffs[2] * c3 +
                          b.morphCoeffs[3] * s3 +
                          b.morphCoeffs[4] * c5 +
                          b.morphCoeffs[5] * s5 +
                          b.morphCoeffs[6] * c7
                        )
                      val rEff = b.radius * (1f + wobble)
                      // Equals glowAlpha exactly on the wobbled radius and falls with the inverse
                      // square of distance.
                      val contribution = rEff * rEff / d2 * b.glowAlpha
                      fieldSum += contribution
                      tempWeightedSum += contribution * b.temperature
                    }
                  }
                }
              }
              // Alpha ramps over a field of 0.65 to 1.4, slightly narrower than the shader's 0.62
              // to 1.62.
              val alpha = smoothstep(0.65f, 1.4f, fieldSum)
              if (alpha > 0.01f) {
                // Temperature is the field-weighted mean; 0.25 sits halfway between cold and edge
                // colours, and 0.75 halfway between edge and core.
                val avgTemp = if (fieldSum > 0.01f) tempWeightedSum / fieldSum else NEUTRAL_TEMP
                val color = if (avgTemp < 0.5f) {
                  lerp(SimulationColors.lavaCold, SimulationColors.lavaEdge, avgTemp / 0.5f)
                } else {
                  lerp(SimulationColors.lavaEdge, SimulationColors.lavaCore, (avgTemp - 0.5f) / 0.5f)
                }
                // Alpha runs from 0.7 times the edge alpha up to full alpha once the field reaches
                // 3.
                val coreT = smoothstep(1f, 3f, fieldSum)
                newCells.add(RenderedCell(px, py, color.copy(alpha = alpha * (0.7f + coreT * 0.3f))))
              }
            }
          }
          // Stores the step with the cells so drawing uses the spacing they were sampled at even
          // if gridStep changes later.
          gridSnapshot.value = GridSnapshot(newCells, gridStep.floatValue)
        }
      }
    }
  }

  // Redraws when any state read here changes, including the blob list, time, scale and snapshot.
  Canvas(
    modifier = modifier
      .fillMaxSize()
      .onSizeChanged { size ->
        w.floatValue = size.width.toFloat()
        h.floatValue = size.height.toFloat()
      }
      .onPointerEvent(PointerEventType.Move) { event ->
        event.changes.firstOrNull()?.let { change -> mousePos.value = change.position }
      }
      .onPointerEvent(PointerEventType.Exit) {
        mousePos.value = null
      }
  ) {
    // Blob glow underneath
    blobs.forEach { b ->
      val glowColor = lerp(SimulationColors.lavaCold, SimulationColors.lavaCore, b.temperature)
      drawCircle(
        color = glowColor.copy(alpha = 0.05f * b.glowAlpha),
        radius = b.radius * 2.2f,
        center = Offset(b.x, b.y),
      )
    }

    // Liquid field
    if (useShaderRenderer) {
      try {
        // Compiles the chosen variant on first access, inside this try.
        val shaderEffect = if (blurEdges) LavaLampBlurredShaderEffect else LavaLampSharpShaderEffect
        val resolutionScale = shaderResolutionScale.floatValue.coerceIn(
          MIN_SHADER_RESOLUTION_SCALE,
          1f,
        )
        // Sizes the layer at reduced resolution, at least 1 pixel each way.
        val layerWidth = max(1, (size.width * resolutionScale).toInt())
        val layerHeight = max(1, (size.height * resolutionScale).toInt())
        // Receives the full display size while drawing into the smaller layer; the shader divides
        // fragCoord by the scale to map back to display coordinates.
        val shader = shaderEffect.makeShader(
          buildLavaLampShaderUniforms(size.width, size.height, resolutionScale, time.floatValue, blobs, phantomBlobs),
          null,
          null,
        )
        val frameworkPaint = shaderPaint.skiaPaint
        // Attaches the shader to the shared Paint for this draw only.
        frameworkPaint.shader = shader
        shaderLayer.compositingStrategy = CompositingStrategy.Offscreen
        shaderLayer.topLeft = IntOffset.Zero
        // Records one rectangle filled by the shader at the reduced size.
        shaderLayer.record(this, layoutDirection, IntSize(layerWidth, layerHeight)) {
          drawIntoCanvas { canvas ->
            canvas.drawRect(
              Rect(Offset.Zero, Size(layerWidth.toFloat(), layerHeight.toFloat())),
              shaderPaint,
            )
          }
        }
        // Scales the layer up about the origin; at scale 0.5 it is drawn twice as large to cover
        // the canvas.
        withTransform({
          scale(
            1f / resolutionScale,
            1f / resolutionScale,
            Offset.Zero,
          )
        }) {
          drawLayer(shaderLayer)
        }
        // Detaches the shader so the shared Paint does not hold it between frames.
        frameworkPaint.shader = null
      } catch (e: Exception) {
        // The liquid is not drawn this frame; the fallback is scheduled so later frames use the
        // grid.
        LOG.warn("Shader renderer failed, falling back to pixel grid renderer", e)
        scope.launch {
          disableShaderRenderer()
        }
      }
    } else {
      val snapshot = gridSnapshot.value
      if (snapshot != null) {
        // Each cell is a square of the sampled step, centred on its sample point.
        snapshot.cells.forEach { cell ->
          drawRect(
            color = cell.color,
            topLeft = Offset(cell.px - snapshot.step / 2f, cell.py - snapshot.step / 2f),
            size = Size(snapshot.step, snapshot.step),
          )
        }
      }
    }

    // Mouse halo
    mousePos.value?.let { mp ->
      drawCircle(color = com.intellij.bro.utils.SimulationColors.mouseHalo, radius = 40f, center = mp)
    }
  }
}

/**
 * Preview of the default settings, which use the grid renderer.
 */
@Preview
@Composable
private fun LavaLampLiquidPreview() {
  BoxWithConstraints(Modifier.fillMaxSize()) { LavaLampLiquid() }
}
