package com.intellij.bro.utils

import androidx.compose.ui.graphics.Color
import kotlin.collections.listOf

/**
 * Visual palette shared across simulation renderers.
 */
object SimulationColors {
    // -- Translucent overlays / strokes --------------------------------------

    val WhiteAlpha60: Color = Color(0x99FFFFFF)

    /**
     * The top byte of each literal is alpha in ARGB order. 0x59 is 89/255, about 0.35, and 0x99
     * above is 153/255, or 0.6.
     */
    val WhiteAlpha35: Color = Color(0x59FFFFFF)

    // -- Comparer outcome foregrounds ----------------------------------------

    val WinGreen: Color = Color(0xFF19FF66)
    val LoseRed: Color = Color(0xFFFF4D4D)
    /**
     * Holds the same value as GradSteelBlue, but the two are separate vals, so changing one leaves
     * the other as it is.
     */
    val SteelBlue: Color = Color(0xFF4682B4)

    // -- Misc accent colours -------------------------------------------------

    val Orange: Color = Color(0xFFFF8000)

    /** Ten saturated accent colours. */
    val NeonPalette: List<Color> = listOf(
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

    val ComparingColor: Color = Color(0xFFFFCC00)

    val SwappingColor: Color = Color(0xFFFF3366)

    /**
     * Holds the same value as BrickBreakerPowerUpBallBig, which is declared separately.
     */
    val FinalizedColor: Color = Color(0xFF4CAF50)

    // -- Lava lamp wax -------------------------------------------------------

    val LavaCore: Color = Color(0xFFFF6600)
    val LavaEdge: Color = Color(0xFFAA1100)
    val LavaCold: Color = Color(0xFF1A0033)

    // -- Gradient presets (start, end) ---------------------------------------

    private val GradRed: Color = Color(0xFFFF6B6B)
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
    private val GradOrangeWarm: Color = Color(0xFFFF8000)
    private val GradGold: Color = Color(0xFFFFD700)

    /**
     * Each pair is the (start, end) of one gradient, 14 in all. Reordering the list changes which
     * gradient an index gives, and swapping a pair reverses its direction.
     */
    val GradientPresets: List<Pair<Color, Color>> = listOf(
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

    val BrickRed: Color = Color(0xFF9E3422)

    val MortarBeige: Color = Color(0xFFD7CCC8)

    val BrickBreakerFlashGray: Color = Color.Gray
    val BrickBreakerHighlight: Color = Color.White
    val BrickBreakerShadow: Color = Color.Black
    val BrickBreakerTransparent: Color = Color.Transparent

    /**
     * Alpha 0x33 is 51/255, or 0.2.
     */
    val BrickBreakerPreviewSurface: Color = Color(0x33FFFFFF)
    /**
     * Alpha 0xA6 is 166/255, about 0.65. This is the same value as
     * SnakePauseOverlayBgSemiTransparent.
     */
    val BrickBreakerPauseOverlay: Color = Color(0xA6000000)
    /**
     * Alpha 0x66 is 102/255, or 0.4.
     */
    val BrickBreakerPauseHintBackground: Color = Color(0x66FFFFFF)
    val BrickBreakerPauseSymbolFill: Color = Color.White
    val BrickBreakerPauseSymbolBar: Color = Color.Black

    val BrickBreakerPowerUpBallBig: Color = Color(0xFF4CAF50)
    val BrickBreakerPowerUpBallSmall: Color = Color(0xFFFF8000)

    val BrickBreakerAiIndicator: Color = Color(0xFF00FF88)
    val BrickBreakerManualIndicator: Color = Color(0xFFFF8000)
    val BrickBreakerTimeUpText: Color = Color(0xFFFFCC00)

    val BrickBreakerFragileHit: Color = Color(0xFFBFE8FF)
    /**
     * Uses the same RGB as GlassBlue, but at alpha 0x66 (0.4) instead of 0x40 (64/255, about
     * 0.25).
     */
    val BrickBreakerFragileOutline: Color = Color(0x66C8E6FF)
    val BrickBreakerGrooveShadow: Color = Color(0xFF2A0E08)
    val BrickBreakerFragilePowerUp: Color = Color(0xFFE2F3FF)

    // -- Fruit ninja ---------------------------------------------------------

    val FruitApple: Color = LoseRed
    /**
     * The fruit aliases copy LoseRed and Orange when the object initializes. Object properties
     * initialize top to bottom, so these aliases must stay declared after those vals.
     */
    val FruitOrange: Color = Orange
    val FruitLemon: Color = Color(0xFFFFFF00)
    val FruitGrape: Color = Color(0xFF9933FF)
    val FruitStrawberry: Color = LoseRed
    val FruitMango: Color = Orange
    val FruitPineapple: Color = Orange
    val FruitPeach: Color = Color(0xFFFFB347)
    val FruitBanana: Color = Color(0xFFFFE066)
    val FruitDefault: Color = Color(0xFFCCCCCC)
    val SliceArcOutline: Color = Color(0xFF555555)
    val BombExplosionOrange: Color = Color(0xFFFF6600)
    /**
     * Alpha 0x22 is 34/255, about 0.13.
     */
    val MouseHalo: Color = Color(0x22AADDFF)

    // -- Web -----------------------------------------------------------------

    val WebStrand: Color = Color(0x8CDCDCDC)
    val SpiderBodyDark: Color = Color(0xFF3B2010)
    val SpiderBodyLight: Color = Color(0xFF5A3018)

    // -- Fly -----------------------------------------------------------------

    val FlyAbdomenDark: Color = Color(0xFF1A1A1A)
    val FlyThoraxGray: Color = Color(0xFF444444)
    /**
     * Alpha 0x66 gives 0.4 opacity, so the wings stay see-through.
     */
    val FlyWingGray: Color = Color(0x66AAAAAA)
    val FlyEyeRed: Color = Color(0xFF880000)
    val FlyLegGray: Color = Color(0xFF333333)

    // -- White noise chrome --------------------------------------------------

    val WhiteNoiseBackground: Color = Color(0xFF111111)
    val WhiteNoiseScanlineTint: Color = Color(0xFFD0E8F0)

    // -- Glass ---------------------------------------------------------------

    val GlassBlue: Color = Color(0x40C8E6FF)

    // -- Donut ---------------------------------------------------------------

    val DonutCakeLight: Color = Color(0xFFE8A86A)
    val DonutCakeDark: Color = Color(0xFF4A1A04)
    val DonutGlazeLight: Color = Color(0xFFFFB3CC)
    val DonutGlazeDark: Color = Color(0xFF8B1A4A)
    val DonutChocFrostingLight: Color = Color(0xFF5C2B0A)
    val DonutChocFrostingDark: Color = Color(0xFF1E0900)

    // -- Snake game board ----------------------------------------------------

    val SnakeBoardBackground: Color = Color(0xFF1B2129)
    val SnakeGridLine: Color = Color(0xFF333333)
    val SnakeBoardBorder: Color = Color(0xFF2A2F38)
    val SnakeHeadColor: Color = Color(0xFF7DFF85)
    val SnakeTailColor: Color = Color(0xFF1B4A1E)
    /**
     * Reads Orange, like the fruit aliases, so it must also stay after Orange.
     */
    val SnakeFoodColor: Color = Orange
    val SnakeAiModeIndicator: Color = Color(0xFF00FF88)
    val SnakeWallColor: Color = Color(0xFF4B5563)
    val SnakePauseOverlayBgSemiTransparent: Color = Color(0xA6000000)
    val SnakePauseSymbolBg: Color = Color(0xFFFFFFFF)
    /**
     * Alpha 0x66 is 0.4, the same value as BrickBreakerPauseHintBackground.
     */
    val SnakePauseSymbolBgDark: Color = Color(0x66FFFFFF)
    val SnakePauseSymbolBar: Color = Color(0xFF000000)
}
