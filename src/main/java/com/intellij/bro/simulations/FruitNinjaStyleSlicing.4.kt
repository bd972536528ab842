package com.intellij.bro.simulations

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import com.intellij.bro.utils.SimulationColors
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

private val FRUIT_DEFS: List<FruitDef> = listOf(
  FruitDef(Color(0xFFFF8C55), Color(0xFFFF6820), Color(0xFFFF7840), "Orange"),
  FruitDef(Color(0xFFFF3E5A), Color(0xFFE02040), Color(0xFFFF4060), "Watermelon"),
  FruitDef(Color(0xFFF5F0C0), Color(0xFFD4CC50), Color(0xFFF5F060), "Pineapple"),
  FruitDef(Color(0xFFCEEF42), Color(0xFFA0CC20), Color(0xFFCEEF40), "Apple"),
  FruitDef(Color(0xFFFF5F9E), Color(0xFFD03060), Color(0xFFFF5080), "Dragonfruit"),
  FruitDef(Color(0xFFE6CD8A), Color(0xFFB89040), Color(0xFFE6C060), "Banana"),
  FruitDef(Color(0xFFFFAA28), Color(0xFFE07800), Color(0xFFFFA020), "MagicFruit")
)

@Composable
fun FruitNinjaStyleSlicing() {
  val gameObjs = remember { mutableStateListOf<GameObj>() }
  val sliceHalves = remember { mutableStateListOf<SliceHalf>() }
  val juiceParticles = remember { mutableStateListOf<JuiceParticle>() }
  val roundFlashes = remember { mutableStateListOf<RoundFlash>() }
  val bombExplosions = remember { mutableStateListOf<BombExplosion>() }
  var phase by remember { mutableStateOf(FnPhase.PLAYING) }
  var score by remember { mutableIntStateOf(0) }
  var missedFruits by remember { mutableIntStateOf(0) }
  var round by remember { mutableIntStateOf(1) }
  var gameTimeLeft by remember { mutableStateOf(60f) }
  var outcomeTimer by remember { mutableFloatStateOf(0f) }
  var bombOverlayAlpha by remember { mutableFloatStateOf(0f) }
  var aiPhase by remember { mutableStateOf(FnAiPhase.IDLE) }
  var width by remember { mutableFloatStateOf(0f) }
  var height by remember { mutableFloatStateOf(0f) }

  var cursorX by remember { mutableFloatStateOf(0f) }
  var cursorY by remember { mutableFloatStateOf(0f) }
  var aiCooldown by remember { mutableFloatStateOf(0f) }
  var currentSwipeSpeed by remember { mutableFloatStateOf(5.4f) }
  var sliceLineAge by remember { mutableFloatStateOf(1f) }
  var aiLabel by remember { mutableStateOf("") }
  var aiLabelAge by remember { mutableFloatStateOf(1f) }
  var arcCx by remember { mutableFloatStateOf(0f) }
  var arcCy by remember { mutableFloatStateOf(0f) }
  var arcR by remember { mutableFloatStateOf(0f) }
  var arcAngStart by remember { mutableFloatStateOf(0f) }
  var arcAngEnd by remember { mutableFloatStateOf(0f) }

  // Resets the game to its starting state
  fun initialize() {
    gameObjs.clear()
    sliceHalves.clear()
    juiceParticles.clear()
    roundFlashes.clear()
    bombExplosions.clear()
    
    phase = FnPhase.PLAYING
    score = 0
    missedFruits = 0
    round = 1
    gameTimeLeft = 60f
    outcomeTimer = 0f
    bombOverlayAlpha = 0f
    aiPhase = FnAiPhase.IDLE
    
    // The cursor is centred on the current size, which is zero until width and height are set.
    cursorX = width / 2f
    cursorY = height / 2f
    aiCooldown = 0f
    currentSwipeSpeed = 5.4f
    sliceLineAge = 1f
    aiLabelAge = 1f
    arcCx = 0f
    arcCy = 0f
    arcR = 0f
    arcAngStart = 0f
    arcAngEnd = 0f
  }

  fun spawnObject(throwIndex: Int, gravity: Float) {
    // Spawn x stays inside the middle 70% of the width, between 15% and 85%.
    val x = width * 0.15f + Random.nextFloat() * width * 0.7f
    val vx = (Random.nextFloat() - 0.5f) * 150f
    val apexFrac = 0.1f + Random.nextFloat() * 0.6f
    // Objects start 50 below the bottom edge, and the apex lands between 10% and 70% of the height
    // from the top.
    val distToApex = (height + 50f) - (height * apexFrac)
    // Launch speed comes from v² = 2·g·d, so the object peaks at height·apexFrac. For example,
    // height 800 and apexFrac 0.5 give d = 850 − 400 = 450, and with gravity 1000 vy ≈ −949.
    // Negative y is upward.
    val vy = -sqrt(2f * gravity * distToApex)

    // Bomb probability grows with the round, capped at 12%; the first throw is never a bomb
    val isBomb = throwIndex > 0 && Random.nextFloat() < (0.05f + round * 0.0033f).coerceAtMost(0.12f)
    // A null fruitDef marks a bomb, and the `?:` colour fallbacks elsewhere rely on this.
    val fruitDef = if (isBomb) null else FRUIT_DEFS.random()
    // Final radius is 1.3 to 1.8 times 7.2% of the shorter side.
    val baseRadius = minOf(width, height) * 0.072f
    val radius = baseRadius * (1.3f + Random.nextFloat() * 0.5f)

    gameObjs += GameObj(
      x, height + 50f, vx, vy,
      rotation  = Random.nextFloat() * 360f,
      spinSpeed = (Random.nextFloat() - 0.5f) * 300f,
      isBomb, fruitDef, gravity, radius
    )
  }

  fun spawnSliceHalves(obj: GameObj) {
    // Drops the oldest half before adding a new pair, so the list stays bounded.
    if (sliceHalves.size >= 12) sliceHalves.removeFirst()
    // Pick how unevenly the fruit is split between the two pieces
    val splitFrac = listOf(0.5f, 0.6f, 0.7f).random()
    val cutAngle  = Random.nextFloat() * 360f
    val sweepBig  = splitFrac * 360f
    // The two sweeps always sum to 360, and the second piece starts where the first ends, so
    // together they cover the whole circle.
    val sweepSmall = (1f - splitFrac) * 360f
    val skin = obj.fruitDef?.juiceColor ?: SimulationColors.fruitDefault
    // Radius scales with sweep angle: bigger piece is visually larger
    val bigR   = obj.radius * (0.5f + splitFrac * 0.14f)
    val smallR = obj.radius * (0.5f + (1f - splitFrac) * 0.14f)
    // The halves drift apart by ±60 in x, both get an extra upward kick of 80, and they spin in
    // opposite directions.
    sliceHalves += SliceHalf(obj.x, obj.y,
      obj.vx - 60f, obj.vy - 80f, obj.gravity, sweepBig,
      skin, cutAngle, bigR, buildPulpTexture(Random(Random.nextInt()), cutAngle, sweepBig),
      rotation = obj.rotation, spinSpeed = obj.spinSpeed - 120f)
    sliceHalves += SliceHalf(obj.x, obj.y,
      obj.vx + 60f, obj.vy - 80f, obj.gravity, sweepSmall,
      skin, cutAngle + sweepBig, smallR, buildPulpTexture(Random(Random.nextInt()), cutAngle + sweepBig, sweepSmall),
      rotation = obj.rotation, spinSpeed = obj.spinSpeed + 120f)
  }

  fun spawnJuiceParticles(obj: GameObj) {
    val color = obj.fruitDef?.juiceColor ?: Color.Gray
    repeat(32) {
      val angle = Random.nextFloat() * 2f * PI.toFloat()
      val speed = 90f + Random.nextFloat() * 180f
      juiceParticles += JuiceParticle(obj.x, obj.y,
        cos(angle) * speed, sin(angle) * speed - 60f, color, size = 7f, gravity = 3.5f)
    }
  }

  fun triggerBombExplosion(obj: GameObj) {
    bombOverlayAlpha = 0.55f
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

}
