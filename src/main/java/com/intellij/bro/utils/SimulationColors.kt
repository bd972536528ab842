/*
 * Holds one shared set of Compose Color constants, grouped by the simulation that draws with them,
 * from sorting visuals and brick breaker to fruit, snake and donut scenes. Most values are literal
 * ARGB longs, where the top byte is alpha, so 0xFF is opaque and smaller values are translucent. A
 * few vals are aliases that read an earlier val, and gradientPresets pairs up private colours
 * declared just above it. All members are read-only vals set once as the object initializes, top
 * to bottom, so any val that reads another must stay below it.
 */
package com.intellij.bro.utils

import androidx.compose.ui.graphics.Color
import kotlin.collections.listOf

/**
 * Visual palette shared across simulation renderers.
 */
object SimulationColors {
    // -- Translucent overlays / strokes --------------------------------------

    val whiteAlpha60: Color = Color(0x99FFFFFF)

    /**
     * Alpha 0x59 is 89/255, about 0.35, while whiteAlpha60 uses 0x99, which is 153/255 or 0.6.
     * Both have the same white RGB, so they differ only in opacity.
     */
    val whiteAlpha35: Color = Color(0x59FFFFFF)

    // -- Comparer outcome foregrounds ----------------------------------------

    val winGreen: Color = Color(0xFF19FF66)
    val loseRed: Color = Color(0xFFFF4D4D)
    /**
     * Same ARGB as the private GradSteelBlue, but written as a separate literal, so editing one
     * does not change the other.
     */
    val steelBlue: Color = Color(0xFF4682B4)

    // -- Misc accent colours -------------------------------------------------

    val orange: Color = Color(0xFFFF8000)

    /** Ten saturated accent colours. */
    val neonPalette: List<Color> = listOf(
        Color(0xFF00FFFF),
        Color(0xFF00FF00),
        Color(0xFFFF00FF),
        Color(0xFFFFFF00),
        Color(0xFF0000FF),
        Color(0xFFFF4DCC),
        Color(0xFF4DFFCC),
        Color(0xFFFF8000),
        Color(0xFFCC33FF),
        Color(0xFF00FF80),
    )

    // -- Sorting algorithm visualisation states ------------------------------

    val comparingColor: Color = Color(0xFFFFCC00)

    val swappingColor: Color = Color(0xFFFF3366)

    /**
     * Holds the same value as brickBreakerPowerUpBallBig, which is declared separately.
     */
    val finalizedColor: Color = Color(0xFF4CAF50)

    // -- Lava lamp wax -------------------------------------------------------

    val lavaCore: Color = Color(0xFFFF6600)
    val lavaEdge: Color = Color(0xFFAA1100)
    val lavaCold: Color = Color(0xFF1A0033)

    // -- Gradient presets (start, end) ---------------------------------------

    private val GradRed: Color = Color(0xFFFF6B6B)
    /**
     * These 28 private colours are reachable only through gradientPresets, and each one appears in
     * exactly one pair. They must stay above gradientPresets, which reads them while the object
     * initializes.
     */
    private val GradTeal: Color = Color(0xFF4ECDC4)
    private val GradIndigo: Color = Color(0xFF667EEA)
    private val GradPurple: Color = Color(0xFF764BA2)
    private val GradPink: Color = Color(0xFFFF9A9E)
    private val GradPalePink: Color = Color(0xFFFECFEF)
    private val GradLavender: Color = Color(0xFFA18CD1)
    private val GradLightPink: Color = Color(0xFFFBC2EB)
    private val GradPeach: Color = Color(0xFFFDA085)
    private val GradYellow: Color = Color(0xFFF6D365)
    private val GradMint: Color = Color(0xFF96FBC4)
    private val GradLemon: Color = Color(0xFFF9F586)
    private val GradSkyBlue: Color = Color(0xFF74B9FF)
    private val GradDeepBlue: Color = Color(0xFF0984E3)
    private val GradCoral: Color = Color(0xFFFF7675)
    private val GradHotPink: Color = Color(0xFFFD79A8)
    private val GradAqua: Color = Color(0xFF55EFC4)
    private val GradGreen: Color = Color(0xFF00B894)
    private val GradOrange: Color = Color(0xFFE17055)
    private val GradAmber: Color = Color(0xFFF39C12)
    private val GradViolet: Color = Color(0xFF6C5CE7)
    private val GradPeriwinkle: Color = Color(0xFFA29BFE)
    private val GradCrimson: Color = Color(0xFFFF4757)
    private val GradLime: Color = Color(0xFF2ED573)
    private val GradSteelBlue: Color = Color(0xFF4682B4)
    private val GradIceBlue: Color = Color(0xFFB4CFEC)
    /**
     * Same value as the public orange, but written again as a literal, so it does not depend on
     * orange's declaration order.
     */
    private val GradOrangeWarm: Color = Color(0xFFFF8000)
    private val GradGold: Color = Color(0xFFFFD700)

    /**
     * Holds 14 pairs at indices 0 to 13. For example, index 0 runs from GradRed to GradTeal, and
     * index 13 runs from GradOrangeWarm to GradGold. Any index of 14 or more lies outside the
     * list.
     */
    val gradientPresets: List<Pair<Color, Color>> = listOf(
        GradRed to GradTeal,
        GradIndigo to GradPurple,
        GradPink to GradPalePink,
        GradLavender to GradLightPink,
        GradPeach to GradYellow,
        GradMint to GradLemon,
        GradSkyBlue to GradDeepBlue,
        GradCoral to GradHotPink,
        GradAqua to GradGreen,
        GradOrange to GradAmber,
        GradViolet to GradPeriwinkle,
        GradCrimson to GradLime,
        GradSteelBlue to GradIceBlue,
        GradOrangeWarm to GradGold,
    )

    // -- Brick breaker -------------------------------------------------------

    val brickRed: Color = Color(0xFF9E3422)

    val mortarBeige: Color = Color(0xFFD7CCC8)

    /**
     * These four reuse Compose's named Color constants rather than hex literals.
     * brickBreakerTransparent has zero alpha.
     */
    val brickBreakerFlashGray: Color = Color.Gray
    val brickBreakerHighlight: Color = Color.White
    val brickBreakerShadow: Color = Color.Black
    val brickBreakerTransparent: Color = Color.Transparent

    /**
     * Alpha 0x33 is 51/255, or 0.2, which is a faint white over whatever is drawn beneath.
     */
    val brickBreakerPreviewSurface: Color = Color(0x33FFFFFF)
    /**
     * Alpha 0xA6 is 166/255, about 0.65. This is the same value as
     * snakePauseOverlayBgSemiTransparent.
     */
    val brickBreakerPauseOverlay: Color = Color(0xA6000000)
    /**
     * Alpha 0x66 is 102/255, or 0.4.
     */
    val brickBreakerPauseHintBackground: Color = Color(0x66FFFFFF)
    val brickBreakerPauseSymbolFill: Color = Color.White
    val brickBreakerPauseSymbolBar: Color = Color.Black

    val brickBreakerPowerUpBallBig: Color = Color(0xFF4CAF50)
    /**
     * Same value as orange, but as its own literal, unlike the fruit aliases that read orange.
     */
    val brickBreakerPowerUpBallSmall: Color = Color(0xFFFF8000)

    /**
     * Same literal as snakeAiModeIndicator. They are separate vals, so editing one leaves the
     * other as it is.
     */
    val brickBreakerAiIndicator: Color = Color(0xFF00FF88)
    val brickBreakerManualIndicator: Color = Color(0xFFFF8000)
    /**
     * Same value as comparingColor, written as a separate literal.
     */
    val brickBreakerTimeUpText: Color = Color(0xFFFFCC00)

    val brickBreakerFragileHit: Color = Color(0xFFBFE8FF)
    /**
     * Uses the same RGB as glassBlue, but at alpha 0x66 (0.4) instead of 0x40 (64/255, about
     * 0.25).
     */
    val brickBreakerFragileOutline: Color = Color(0x66C8E6FF)
    val brickBreakerGrooveShadow: Color = Color(0xFF2A0E08)
    val brickBreakerFragilePowerUp: Color = Color(0xFFE2F3FF)

    // -- Fruit ninja ---------------------------------------------------------

    val fruitApple: Color = loseRed
    /**
     * The fruit aliases copy loseRed and orange when the object initializes. Object properties
     * initialize top to bottom, so these aliases must stay declared after those vals.
     */
    val fruitOrange: Color = orange
    /**
     * Same value as the fourth neonPalette entry, written as a separate literal.
     */
    val fruitLemon: Color = Color(0xFFFFFF00)
    val fruitGrape: Color = Color(0xFF9933FF)
    /**
     * Reads loseRed, as fruitApple does, so these two fruits get the same colour.
     */
    val fruitStrawberry: Color = loseRed
    val fruitMango: Color = orange
    /**
     * Editing orange's literal also changes fruitOrange, fruitMango, fruitPineapple and
     * snakeFoodColor. It does not change the separate 0xFFFF8000 literals in
     * brickBreakerPowerUpBallSmall, brickBreakerManualIndicator, GradOrangeWarm or the neonPalette
     * entry.
     */
    val fruitPineapple: Color = orange
    val fruitPeach: Color = Color(0xFFFFB347)
    val fruitBanana: Color = Color(0xFFFFE066)
    val fruitDefault: Color = Color(0xFFCCCCCC)
    val sliceArcOutline: Color = Color(0xFF555555)
    /**
     * Same value as lavaCore, written as a separate literal.
     */
    val bombExplosionOrange: Color = Color(0xFFFF6600)
    /**
     * Alpha 0x22 is 34/255, about 0.13, so the halo is faint.
     */
    val mouseHalo: Color = Color(0x22AADDFF)

    // -- Web -----------------------------------------------------------------

    val webStrand: Color = Color(0x8CDCDCDC)
    val spiderBodyDark: Color = Color(0xFF3B2010)
    val spiderBodyLight: Color = Color(0xFF5A3018)

    // -- Fly -----------------------------------------------------------------

    val flyAbdomenDark: Color = Color(0xFF1A1A1A)
    val flyThoraxGray: Color = Color(0xFF444444)
    /**
     * Alpha 0x66 is 0.4, so what lies under the wing shows through.
     */
    val flyWingGray: Color = Color(0x66AAAAAA)
    val flyEyeRed: Color = Color(0xFF880000)
    val flyLegGray: Color = Color(0xFF333333)

    // -- White noise chrome --------------------------------------------------

    val WhiteNoiseBackground: Color = Color(0xFF111111)
    val WhiteNoiseScanlineTint: Color = Color(0xFFD0E8F0)

    // -- Glass ---------------------------------------------------------------

    val glassBlue: Color = Color(0x40C8E6FF)

    // -- Donut ---------------------------------------------------------------

    val donutCakeLight: Color = Color(0xFFE8A86A)
    val donutCakeDark: Color = Color(0xFF4A1A04)
    val donutGlazeLight: Color = Color(0xFFFFB3CC)
    val donutGlazeDark: Color = Color(0xFF8B1A4A)
    val donutChocFrostingLight: Color = Color(0xFF5C2B0A)
    val donutChocFrostingDark: Color = Color(0xFF1E0900)

    // -- Snake game board ----------------------------------------------------

    val snakeBoardBackground: Color = Color(0xFF1B2129)
    val snakeGridLine: Color = Color(0xFF333333)
    val snakeBoardBorder: Color = Color(0xFF2A2F38)
    val snakeHeadColor: Color = Color(0xFF7DFF85)
    val snakeTailColor: Color = Color(0xFF1B4A1E)
    /**
     * Reads orange, like the fruit aliases, so it must also stay after orange.
     */
    val snakeFoodColor: Color = orange
    val snakeAiModeIndicator: Color = Color(0xFF00FF88)
    val snakeWallColor: Color = Color(0xFF4B5563)
    val snakePauseOverlayBgSemiTransparent: Color = Color(0xA6000000)
    /**
     * 0xFFFFFFFF is opaque white. The brick breaker takes the same colour from Color.White for its
     * pause symbol fill.
     */
    val snakePauseSymbolBg: Color = Color(0xFFFFFFFF)
    /**
     * Alpha 0x66 is 0.4, the same value as brickBreakerPauseHintBackground.
     */
    val snakePauseSymbolBgDark: Color = Color(0x66FFFFFF)
    /**
     * Opaque black, matching brickBreakerPauseSymbolBar, which uses Color.Black instead of a
     * literal.
     */
    val snakePauseSymbolBar: Color = Color(0xFF000000)
}
