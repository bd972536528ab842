/*
 * Runs a self-playing snake game inside a Compose view and draws it on a Canvas. A single frame
 * loop, started once by LaunchedEffect, turns frame time into fixed game steps that advance
 * SnakeGameState through SnakeGame. drawBoard reads the same state holders each frame and animates
 * the snake between its previous and current cells. When a game ends, a death fade plays and then
 * the next map from a shuffled list starts. Key presses share the same holders to switch between
 * AI and manual control, steer, pause or skip to the next map. In AI mode, aiChooseDirection picks
 * each move by breadth-first search toward food, falling back to the free neighbour with the
 * largest flood-filled area.
 */
package com.intellij.bro.simulations

import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.util.lerp
import com.intellij.bro.utils.drawTimerBar
import com.intellij.bro.utils.MapCell
import com.intellij.bro.utils.SimulationColors
import com.intellij.bro.utils.SnakeDirection
import com.intellij.bro.utils.SnakeGame
import com.intellij.bro.utils.SnakeGameState
import com.intellij.bro.utils.SnakeMaps
import com.intellij.bro.utils.SnakeStatus
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import kotlin.time.Clock
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.tooling.preview.Preview

/**
 * Seconds of adjusted time per game step; the snake moves one cell per step, so four cells per
 * second at playback speed 1.
 */
private const val SNAKE_STEP_SECONDS = 0.25f
/**
 * Length of one cycle of the timer bar; onCycleComplete fires each time this much adjusted time
 * has passed, whatever the game is doing.
 */
private const val SNAKE_CYCLE_SECONDS = 60f
private const val SNAKE_RESTART_DELAY = 0.5f
/**
 * Seconds over which deathAnimProgress rises from 0 to 1 after the snake dies.
 */
private const val DEATH_ANIMATION_DURATION = 2f
/**
 * Heading angles in radians fed to cos and sin when placing the eyes and nostrils; RIGHT uses 0,
 * and since canvas y grows downward, a quarter turn points down.
 */
private const val SNAKE_DOWN = 1.5708f
private const val SNAKE_LEFT = 3.14159f
private const val SNAKE_UP = 4.71239f

@Composable
fun SnakeSimulation(
  modifier: Modifier = Modifier,
  playbackSpeed: Float = 1f,
  onCycleComplete: () -> Unit = {},
) {
  // Wrapped in rememberUpdatedState so the frame loop, launched only once, always sees the latest
  // speed and callback without being restarted.
  val currentPlaybackSpeed by rememberUpdatedState(playbackSpeed)
  val currentOnCycleComplete by rememberUpdatedState(onCycleComplete)

  // Seeded from the wall clock, so food placement differs between runs; the same Random is reused
  // by every game through chooseFood.
  val foodRandom = remember { Random(Clock.System.now().toEpochMilliseconds()) }
  val chooseFood = remember(foodRandom) {
    { availableCells: List<MapCell> -> availableCells.random(foodRandom) }
  }

  // Shuffled once while this composition is remembered; mapIndex walks this list in order and
  // wraps, e.g. with 5 maps index 4 goes back to 0.
  val maps = remember { SnakeMaps.getAll().shuffled() }
  var mapIndex by remember { mutableIntStateOf(0) }

  val focusRequester = remember { FocusRequester() }
  val interactionSource = remember { MutableInteractionSource() }

  val currentMap = maps[mapIndex]
  // Built from the first map only at first composition; later games are created by the frame loop
  // and the R/Enter key, which assign gameState.value directly.
  val gameState = remember {
    mutableStateOf(
      SnakeGame.newGame(
        columns = currentMap.columns,
        rows = currentMap.rows,
        walls = currentMap.walls,
        startCell = currentMap.startCell,
        foodSelector = chooseFood,
      )
    )
  }

  // Snake cells before the latest step, used by drawBoard to slide segments; null after a new game
  // so no segment is interpolated.
  val prevSnake = remember { mutableStateOf<List<MapCell>?>(null) }
  // Fraction 0..1 of the current step that has elapsed, derived from accumulatedStepTime at the
  // end of each frame.
  val animProgress = remember { mutableFloatStateOf(1f) }
  val accumulatedStepTime = remember { mutableFloatStateOf(0f) }
  val restartCountdown = remember { mutableFloatStateOf(0f) }
  val timeLeft = remember { mutableFloatStateOf(SNAKE_CYCLE_SECONDS) }
  val isAiMode = remember { mutableStateOf(true) }
  val isLocallyPaused = remember { mutableStateOf(false) }
  val deathAnimProgress = remember { mutableFloatStateOf(0f) }
  val deathAnimCountdown = remember { mutableFloatStateOf(0f) }

  LaunchedEffect(Unit) { focusRequester.requestFocus() }

  LaunchedEffect(Unit) {
    // The first frame only sets the baseline timestamp, so the first dt is measured between two
    // real frames.
    var lastNanos = withFrameNanos { it }
    while (true) {
      withFrameNanos { now ->
        val dt = (now - lastNanos).toFloat() / 1_000_000_000f
        lastNanos = now
        // Caps a single frame's contribution at 0.1 s, so a stall of, say, 2 s advances the game
        // by only 0.1 s rather than several steps at once; at 60 fps dt is about 0.0167, and
        // playback speed 2 makes it about 0.033.
        val clampedDt = dt.coerceIn(0f, 0.1f)
        val adjustedDt = clampedDt * currentPlaybackSpeed
        // A zero playback speed exits here, which freezes the timer, the death animation and the
        // game together.
        if (adjustedDt <= 0f) return@withFrameNanos

        timeLeft.floatValue = (timeLeft.floatValue - adjustedDt).coerceAtLeast(0f)
        // The cycle restarts at the full length rather than carrying the overshoot; the callback
        // runs inside the withFrameNanos block.
        if (timeLeft.floatValue <= 0f) {
          currentOnCycleComplete()
          timeLeft.floatValue = SNAKE_CYCLE_SECONDS
        }

        // Game over: the death countdown runs first, and only once it has reached zero does
        // restartCountdown start, so a new game appears about 2 + 2.5 = 4.5 s of adjusted time
        // after death.
        if (gameState.value.status != SnakeStatus.RUNNING) {
          if (deathAnimCountdown.floatValue > 0f) {
            deathAnimCountdown.floatValue -= adjustedDt
            // Example: with 1.5 s of the countdown left, progress is 1 - 1.5/2 = 0.25.
            deathAnimProgress.floatValue = 1f - (deathAnimCountdown.floatValue / DEATH_ANIMATION_DURATION).coerceIn(0f, 1f)
          }
          if (deathAnimCountdown.floatValue <= 0f) {
            restartCountdown.floatValue -= adjustedDt
            if (restartCountdown.floatValue <= 0f) {
              // Restarting also moves on to the next map; deathAnimCountdown is already at or
              // below zero here, so only the other animation holders need resetting.
              mapIndex = (mapIndex + 1) % maps.size
              val nextMap = maps[mapIndex]
              gameState.value = SnakeGame.newGame(
                columns = nextMap.columns,
                rows = nextMap.rows,
                walls = nextMap.walls,
                startCell = nextMap.startCell,
                foodSelector = chooseFood,
              )
              prevSnake.value = null
              animProgress.floatValue = 1f
              accumulatedStepTime.floatValue = 0f
              deathAnimProgress.floatValue = 0f
            }
          }
          return@withFrameNanos
        }

        // Local pause only counts in manual mode; while paused the step accumulator is zeroed so
        // resuming starts a fresh step instead of jumping.
        val isEffectivelyPaused = (!isAiMode.value && isLocallyPaused.value) || currentPlaybackSpeed <= 0f
        if (isEffectivelyPaused) {
          accumulatedStepTime.floatValue = 0f
          return@withFrameNanos
        }

        accumulatedStepTime.floatValue += adjustedDt
        // Fixed-step loop: several steps may run in one frame when adjustedDt is large, and it
        // stops early once a step ends the game. Example: 0.26 s accumulated gives one step and
        // leaves 0.01 s, so animProgress becomes 0.04.
        while (accumulatedStepTime.floatValue >= SNAKE_STEP_SECONDS && gameState.value.status == SnakeStatus.RUNNING) {
          accumulatedStepTime.floatValue -= SNAKE_STEP_SECONDS
          // Saved before the step so drawBoard can interpolate each segment from this list to the
          // new snake.
          prevSnake.value = gameState.value.snake

          if (isAiMode.value) {
            // In AI mode the AI's choice is queued just before each step, after any key presses
            // queued during the frame.
            val dir = aiChooseDirection(gameState.value)
            gameState.value = SnakeGame.queueDirection(gameState.value, dir)
          }

          // Only the change from running to stopped arms the death and restart countdowns, so they
          // are set once per game.
          val wasRunning = gameState.value.status == SnakeStatus.RUNNING
          gameState.value = SnakeGame.step(gameState.value, chooseFood)
          if (wasRunning && gameState.value.status != SnakeStatus.RUNNING) {
            deathAnimCountdown.floatValue = DEATH_ANIMATION_DURATION
            restartCountdown.floatValue = 2.5f
          }
        }
        // Coerced because the accumulator may stay above one step if the loop stopped on a game
        // over.
        animProgress.floatValue = (accumulatedStepTime.floatValue / SNAKE_STEP_SECONDS).coerceIn(0f, 1f)
      }
    }
  }

  // Focus is requested on start and on every click, so keys reach onKeyEvent after the user clicks
  // the view.
  BoxWithConstraints(
    modifier = modifier
      .fillMaxSize()
      .focusRequester(focusRequester)
      .focusable()
      .onKeyEvent { keyEvent ->
        if (keyEvent.type != KeyEventType.KeyDown) return@onKeyEvent false
        // Only key-down events get here; returning true consumes the key, and false lets other
        // handlers see it.
        when (keyEvent.key) {
          // Leaving AI mode also pauses, so the player starts from a frozen board; entering AI
          // mode leaves isLocallyPaused as it is, but it is ignored while AI is on.
          Key.M -> {
            isAiMode.value = !isAiMode.value
            if (!isAiMode.value) isLocallyPaused.value = true
            true
          }
          // Arrow keys and WASD queue a direction in either mode; whether a queued direction is
          // accepted is decided by SnakeGame.queueDirection.
          Key.DirectionUp, Key.W -> {
            gameState.value = SnakeGame.queueDirection(gameState.value, SnakeDirection.UP)
            true
          }
          Key.DirectionRight, Key.D -> {
            gameState.value = SnakeGame.queueDirection(gameState.value, SnakeDirection.RIGHT)
            true
          }
          Key.DirectionDown, Key.S -> {
            gameState.value = SnakeGame.queueDirection(gameState.value, SnakeDirection.DOWN)
            true
          }
          Key.DirectionLeft, Key.A -> {
            gameState.value = SnakeGame.queueDirection(gameState.value, SnakeDirection.LEFT)
            true
          }
          Key.Spacebar -> {
            if (!isAiMode.value) isLocallyPaused.value = !isLocallyPaused.value
            true
          }
          // Manual restart: always advances to the next map and clears every animation holder and
          // the pause, so a game skipped mid-death starts without leftover fade.
          Key.R, Key.Enter -> {
            mapIndex = (mapIndex + 1) % maps.size
            val resetMap = maps[mapIndex]
            gameState.value = SnakeGame.newGame(
              columns = resetMap.columns,
              rows = resetMap.rows,
              walls = resetMap.walls,
              startCell = resetMap.startCell,
              foodSelector = chooseFood,
            )
            prevSnake.value = null
            animProgress.floatValue = 1f
            accumulatedStepTime.floatValue = 0f
            deathAnimProgress.floatValue = 0f
            deathAnimCountdown.floatValue = 0f
            isLocallyPaused.value = false
            true
          }
          else -> false
        }
      }
      .clickable(
        interactionSource = interactionSource,
        indication = null,
        onClick = { focusRequester.requestFocus() },
      ),
  ) {
    Column(modifier = Modifier.fillMaxSize()) {
      Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
        Canvas(modifier = Modifier.fillMaxSize()) {
          drawBoard(this, gameState, prevSnake, animProgress, deathAnimProgress, isAiMode, isLocallyPaused, timeLeft)
        }
        // Reads the same holders as the Canvas, so the label appears and disappears with the pause
        // symbol drawn by drawBoard.
        if (!isAiMode.value && isLocallyPaused.value) {
          // The 200 dp bottom padding lifts the centred label above the board centre, where the
          // pause symbol is drawn.
          Box(
            modifier = Modifier
              .fillMaxSize()
              .padding(bottom = 200.dp),
            contentAlignment = Alignment.Center,
          ) {
            Box(
              modifier = Modifier
                .background(SimulationColors.snakePauseSymbolBgDark, RoundedCornerShape(12.dp))
                .padding(horizontal = 12.dp, vertical = 6.dp),
              contentAlignment = Alignment.TopStart,
            ) {
              BasicText(
                text = "SPACE",
                style = TextStyle(
                  color = Color.White,
                  fontSize = 12.sp,
                  fontWeight = FontWeight.SemiBold,
                ),
              )
            }
          }
        }

        Row(
          modifier = Modifier
            .fillMaxWidth()
            .align(Alignment.BottomEnd)
            .padding(start = 0.dp, top = 0.dp, end = 16.dp, bottom = 40.dp),
          horizontalArrangement = Arrangement.Start,
          verticalAlignment = Alignment.Top
        ) {
          Spacer(Modifier.weight(1f))
          // Shows the name of the map in play; it changes with mapIndex on each restart.
          BasicText(
            text = maps[mapIndex].name,
            style = TextStyle(
              color = SimulationColors.snakeHeadColor,
              fontSize = 16.sp,
              fontWeight = FontWeight.Bold,
            ),
          )
        }
      }
    }
  }
}

/**
 * Paints one frame from the shared holders: board, grid, walls, food, the animated snake clipped
 * to the board, border, mode dot, pause overlay and timer bar, in that order, so later items sit
 * on top.
 */
private fun drawBoard(
  drawScope: DrawScope,
  gameState: MutableState<SnakeGameState>,
  prevSnake: MutableState<List<MapCell>?>,
  animProgress: MutableFloatState,
  deathAnimProgress: MutableFloatState,
  isAiMode: MutableState<Boolean>,
  isLocallyPaused: MutableState<Boolean>,
  timeLeft: MutableFloatState,
) = with(drawScope) {
  val boardPadding = 16.dp.toPx()
  val boardWidth = (size.width - boardPadding * 2).coerceAtLeast(0f)
  val boardHeight = (size.height - boardPadding * 2).coerceAtLeast(0f)
  val state = gameState.value

  // Square cells that fit both dimensions. Example at 1 px per dp on a 400×300 canvas: the board
  // area is 368×268, so with 20×15 cells min(18.4, 17.87) gives 17.87, the board is about 357 px
  // wide, and it is centred with about 5 px extra on each side.
  val cellSize = minOf(boardWidth / state.columns, boardHeight / state.rows)
  val actualBoardWidth = cellSize * state.columns
  val actualBoardHeight = cellSize * state.rows
  val originX = boardPadding + (boardWidth - actualBoardWidth) / 2f
  val originY = boardPadding + (boardHeight - actualBoardHeight) / 2f
  // Inset keeps a gap between neighbouring segments
  val segmentPadding = (cellSize * 0.08f).coerceAtLeast(1f)

  val bgColor = SimulationColors.snakeBoardBackground
  val gridLineColor = SimulationColors.snakeGridLine
  val borderColor = SimulationColors.snakeBoardBorder
  val headColor = SimulationColors.snakeHeadColor
  val tailColor = SimulationColors.snakeTailColor
  val foodColor = SimulationColors.snakeFoodColor

  drawRoundRect(
    color = bgColor,
    topLeft = Offset(originX, originY),
    size = Size(actualBoardWidth, actualBoardHeight),
    cornerRadius = CornerRadius(14f, 14f),
  )

  // Draw grid lines
  for (col in 1 until state.columns) {
    val x = originX + col * cellSize
    drawLine(
      color = gridLineColor,
      start = Offset(x, originY),
      end = Offset(x, originY + actualBoardHeight),
      strokeWidth = 1f,
    )
  }
  for (row in 1 until state.rows) {
    val y = originY + row * cellSize
    drawLine(
      color = gridLineColor,
      start = Offset(originX, y),
      end = Offset(originX + actualBoardWidth, y),
      strokeWidth = 1f,
    )
  }
  val wallColor = SimulationColors.snakeWallColor
  // Corner radius for wall tiles, 35% of a cell.
  val r = cellSize * 0.35f
  // Check neighbors and only round outer corners (steps)
  state.walls.forEach { wall ->
    val hasLeft = state.walls.contains(MapCell(wall.x - 1, wall.y))
    // Neighbour tests use raw coordinates without wrapping, so a wall on the board edge counts as
    // having no neighbour beyond it.
    val hasRight = state.walls.contains(MapCell(wall.x + 1, wall.y))
    val hasTop = state.walls.contains(MapCell(wall.x, wall.y - 1))
    val hasBottom = state.walls.contains(MapCell(wall.x, wall.y + 1))

    val left = originX + wall.x * cellSize
    val top = originY + wall.y * cellSize
    val right = left + cellSize
    val bottom = top + cellSize

    // A corner is rounded (r) only when neither of its two adjacent sides has a wall, otherwise 0
    val tl = if (!hasLeft && !hasTop) r else 0f
    val tr = if (!hasRight && !hasTop) r else 0f
    val bl = if (!hasLeft && !hasBottom) r else 0f
    val br = if (!hasRight && !hasBottom) r else 0f

    // Example: a wall with another wall to its right gets square top-right and bottom-right
    // corners, so a horizontal run joins into one bar rounded only at its ends.
    val wallPath = Path().apply {
      addRoundRect(
        RoundRect(
          left, top, right, bottom,
          CornerRadius(tl), CornerRadius(tr), CornerRadius(br), CornerRadius(bl)
        )
      )
    }
    drawPath(wallPath, wallColor)
  }

  // No food is drawn while state.food is null.
  state.food?.let { food ->
    val center = Offset(
      originX + food.x * cellSize + cellSize / 2f,
      originY + food.y * cellSize + cellSize / 2f,
    )
    drawCircle(
      color = foodColor,
      radius = cellSize * 0.32f,
      center = center,
    )
  }

  val snake = state.snake
  val snakeSize = snake.size

  // Clipping hides the parts of segments that slide past the board edge while wrapping.
  clipRect(originX, originY, originX + actualBoardWidth, originY + actualBoardHeight) {
    snake.forEachIndexed { idx, cell ->
      val t = if (idx == 0) 0f else idx.toFloat() / (snakeSize - 1).coerceAtLeast(1)
      // Colour fades from head to tail; with 5 segments, index 2 gets t = 2/4 = 0.5, and
      // coerceAtLeast avoids dividing by zero for a one-cell snake.
      val color = if (idx == 0) headColor else lerp(headColor, tailColor, t)

      // Segments are matched to the previous snake by index; an index beyond the old length, as
      // when the snake has just grown, has no previous cell.
      val prev = prevSnake.value?.getOrNull(idx)
      // While moving, a segment is drawn between its previous and current cell; across a wrap it is drawn on both edges
      val positions = if (prev != null && animProgress.floatValue < 1f) {
        val dx = cell.x - prev.x
        val dy = cell.y - prev.y
        val isWrapX = abs(dx) > 1
        val isWrapY = abs(dy) > 1
        // Across a wrap the target is shifted one board width so the slide goes the short way.
        // Example with 20 columns: moving from x 19 to 0 gives dx -19 and virtualX 20, and at
        // progress 0.5 the segment is drawn at 19.5 and again at 19.5 - 20 = -0.5, so half of it
        // shows at each edge.
        val virtualX = if (isWrapX) {
          if (dx < 0) cell.x + state.columns else cell.x - state.columns
        } else cell.x
        val virtualY = if (isWrapY) {
          if (dy < 0) cell.y + state.rows else cell.y - state.rows
        } else cell.y
        val outX = lerp(prev.x.toFloat(), virtualX.toFloat(), animProgress.floatValue)
        val outY = lerp(prev.y.toFloat(), virtualY.toFloat(), animProgress.floatValue)
        if (!isWrapX && !isWrapY) {
          listOf(outX to outY)
        } else {
          listOf(
            outX to outY,
            (outX - (virtualX - cell.x)) to (outY - (virtualY - cell.y)),
          )
        }
      } else {
        listOf(cell.x.toFloat() to cell.y.toFloat())
      }

      // A segment with no previous cell fades in over the step using animProgress.
      val isNewTip = prev == null
      val alpha = if (isNewTip) animProgress.floatValue else 1f

      val deathT = deathAnimProgress.floatValue
      var currentAlpha = alpha
      if (deathT > 0f) {
        // The death fade sweeps from head to tail as deathT × length minus the index. Example with
        // 10 segments at deathT 0.45: segments 0 to 3 are gone, segment 4 is at half alpha, and 5
        // onward are untouched.
        val deathAlpha = (deathT * snakeSize - idx).coerceIn(0f, 1f)
        currentAlpha *= (1f - deathAlpha)
      }

      for ((drawX, drawY) in positions) {
        // Fully faded segments skip all drawing, including their eyes and dust.
        if (currentAlpha > 0f) {
          val cx = originX + drawX * cellSize + cellSize / 2f
          val cy = originY + drawY * cellSize + cellSize / 2f

          drawCircle(
            color = color.copy(alpha = currentAlpha),
            radius = (cellSize - segmentPadding * 2f) / 2f,
            center = Offset(cx, cy),
          )

          if (idx == 0) {
            val headRadius = (cellSize - segmentPadding * 2f) / 2f
            val eyeRadius = headRadius * 0.25f
            val pupilRadius = eyeRadius * 0.5f
            val nostrilRadius = headRadius * 0.12f
            // Facing comes from state.direction, not from the interpolated motion of the body.
            val dirAngle = when (state.direction) {
              SnakeDirection.RIGHT -> 0f
              SnakeDirection.DOWN -> SNAKE_DOWN
              SnakeDirection.LEFT -> SNAKE_LEFT
              SnakeDirection.UP -> SNAKE_UP
            }

            // Eyes sit half a head radius out at 0.6 rad either side of the heading; the nostrils
            // below sit further out (0.65) at 0.2 rad, so they lie nearer the front.
            val leftEyeOffsetX = cos(dirAngle - 0.6f) * headRadius * 0.5f
            val leftEyeOffsetY = sin(dirAngle - 0.6f) * headRadius * 0.5f
            drawCircle(
              color = Color.White.copy(alpha = currentAlpha),
              radius = eyeRadius,
              center = Offset(cx + leftEyeOffsetX, cy + leftEyeOffsetY),
            )
            drawCircle(
              color = Color.Black.copy(alpha = currentAlpha),
              radius = pupilRadius,
              center = Offset(cx + leftEyeOffsetX, cy + leftEyeOffsetY),
            )

            val rightEyeOffsetX = cos(dirAngle + 0.6f) * headRadius * 0.5f
            val rightEyeOffsetY = sin(dirAngle + 0.6f) * headRadius * 0.5f
            drawCircle(
              color = Color.White.copy(alpha = currentAlpha),
              radius = eyeRadius,
              center = Offset(cx + rightEyeOffsetX, cy + rightEyeOffsetY),
            )
            drawCircle(
              color = Color.Black.copy(alpha = currentAlpha),
              radius = pupilRadius,
              center = Offset(cx + rightEyeOffsetX, cy + rightEyeOffsetY),
            )

            val leftNostrilOffsetX = cos(dirAngle - 0.2f) * headRadius * 0.65f
            val leftNostrilOffsetY = sin(dirAngle - 0.2f) * headRadius * 0.65f
            drawCircle(
              color = Color.Black.copy(alpha = currentAlpha),
              radius = nostrilRadius,
              center = Offset(cx + leftNostrilOffsetX, cy + leftNostrilOffsetY),
            )

            val rightNostrilOffsetX = cos(dirAngle + 0.2f) * headRadius * 0.65f
            val rightNostrilOffsetY = sin(dirAngle + 0.2f) * headRadius * 0.65f
            drawCircle(
              color = Color.Black.copy(alpha = currentAlpha),
              radius = nostrilRadius,
              center = Offset(cx + rightNostrilOffsetX, cy + rightNostrilOffsetY),
            )
          }

          if (deathT > 0f) {
            // Same sweep value as deathAlpha above, recomputed per drawn position.
            val segmentFadeProgress = (deathT * snakeSize.coerceAtLeast(1) - idx).coerceIn(0f, 1f)
            // Dust particles scatter from a fading segment
            if (segmentFadeProgress in 0.2f..1f) {
              // Dust shows from 0.2 of a segment's fade onward; because fully faded segments were
              // skipped above, it ends just before the segment vanishes, growing fainter and
              // smaller as it spreads.
              val dustAlpha = (1f - segmentFadeProgress) * 0.6f
              val dustCount = 12
              // Seeded by the segment index, so each segment's twelve angles are the same every
              // frame and the dust drifts outward, from 0.3 to 1 cell, rather than flickering.
              val dustRandom = Random(idx * 1000L)
              repeat(dustCount) {
                val angle = dustRandom.nextFloat() * 6.28f
                val distance = cellSize * (0.3f + segmentFadeProgress * 0.7f)
                val dustX = cx + cos(angle) * distance
                val dustY = cy + sin(angle) * distance
                drawCircle(
                  color = color.copy(alpha = dustAlpha),
                  radius = cellSize * 0.08f * (1f - segmentFadeProgress),
                  center = Offset(dustX, dustY),
                )
              }
            }
          }
        }
      }
    }
  }

  drawRoundRect(
    color = borderColor,
    topLeft = Offset(originX, originY),
    size = Size(actualBoardWidth, actualBoardHeight),
    cornerRadius = CornerRadius(14f, 14f),
    style = Stroke(width = 1.5f),
  )

  // Small dot in the bottom-right corner of the view shows the mode: the AI colour, or orange for
  // manual.
  val aiDotColor = if (isAiMode.value) SimulationColors.snakeAiModeIndicator else SimulationColors.orange
  val dotRadius = 8f
  drawCircle(
    color = aiDotColor,
    radius = dotRadius,
    center = Offset(size.width - dotRadius - 8f, size.height - dotRadius - 8f)
  )

  // Manual pause: dims the board and draws a two-bar pause symbol at its centre, bars 0.4 cells
  // apart.
  if (!isAiMode.value && isLocallyPaused.value) {
    drawRoundRect(
      color = SimulationColors.snakePauseOverlayBgSemiTransparent,
      topLeft = Offset(originX, originY),
      size = Size(actualBoardWidth, actualBoardHeight),
      cornerRadius = CornerRadius(14f, 14f),
    )
    drawCircle(
      color = SimulationColors.snakePauseSymbolBg,
      radius = cellSize * 0.8f,
      center = Offset(originX + actualBoardWidth / 2f, originY + actualBoardHeight / 2f),
    )
    val barW = cellSize * 0.1f
    val barH = cellSize * 0.8f
    val cx = originX + actualBoardWidth / 2f
    val cy = originY + actualBoardHeight / 2f
    drawRoundRect(
      color = SimulationColors.snakePauseSymbolBar,
      topLeft = Offset(cx - cellSize * 0.2f - barW / 2f, cy - barH / 2f),
      size = Size(barW, barH),
      cornerRadius = CornerRadius(barW / 2, barW / 2),
    )
    drawRoundRect(
      color = SimulationColors.snakePauseSymbolBar,
      topLeft = Offset(cx + cellSize * 0.2f - barW / 2f, cy - barH / 2f),
      size = Size(barW, barH),
      cornerRadius = CornerRadius(barW / 2, barW / 2),
    )
  }

  // Remaining share of the cycle; 45 s left gives 0.75.
  val progress = (timeLeft.floatValue / SNAKE_CYCLE_SECONDS).coerceIn(0f, 1f)
  drawTimerBar(progress, size.width, size.height)
}

/**
 * Returns the first move of a shortest path from head to food, or null if there is no food or no
 * path.
 */
private fun bfsNextDirection(state: SnakeGameState): SnakeDirection? {
    val food = state.food ?: return null
    // Obstacles are the walls and every body segment except the last, which is left passable.
    val body = (state.snake.dropLast(1) + state.walls).toHashSet()
    // BFS from head; track which direction we went first to reach each cell
    val head = state.head
    val visited = mutableSetOf(head)
    val queue = ArrayDeque<Pair<MapCell, SnakeDirection?>>()
    queue.addLast(head to null)
    while (queue.isNotEmpty()) {
        val (cell, firstDir) = queue.removeFirst()
        // The first direction is carried along each path; if the head already sits on the food,
        // the current direction is kept.
        if (cell == food) return firstDir ?: state.direction
        for (dir in SnakeDirection.entries) {
            // Reversing into the neck is ruled out only for the first move; later moves in the
            // search may go any way.
            if (dir.isOpposite(state.direction) && firstDir == null) continue
            // mod gives a non-negative result, so paths wrap: with 20 columns, x -1 becomes 19.
            val next = MapCell(
                (cell.x + dir.dx).mod(state.columns),
                (cell.y + dir.dy).mod(state.rows),
            )
            if (next !in body && next !in visited) {
                visited.add(next)
                queue.addLast(next to (firstDir ?: dir))
            }
        }
    }
    return null // food unreachable
}
// Count reachable cells from a start cell (flood fill)
private fun floodFillCount(start: MapCell, body: Set<MapCell>, columns: Int, rows: Int): Int {
    // Breadth-first flood fill over the wrapping grid; the count includes start itself, so a start
    // cell boxed in on all sides returns 1.
    val visited = mutableSetOf(start)
    val queue = ArrayDeque(listOf(start))
    var count = 1
    while (queue.isNotEmpty()) {
        val cell = queue.removeFirst()
        for (dir in SnakeDirection.entries) {
            val next = MapCell((cell.x + dir.dx).mod(columns), (cell.y + dir.dy).mod(rows))
            if (next !in body && next !in visited) {
                visited.add(next); queue.addLast(next); count++
            }
        }
    }
    return count
}
/**
 * Always returns a direction: the current one when there is no food or no free move.
 */
private fun aiChooseDirection(state: SnakeGameState): SnakeDirection {
    if (state.food == null) return state.direction
    // Primary: BFS toward food
    bfsNextDirection(state)?.let { return it }
    // Fallback: prefer the free direction with the most reachable cells
    val body = (state.snake.dropLast(1) + state.walls).toHashSet()
    // Fallback candidates are non-reversing moves whose next cell is free; the one opening the
    // largest area wins, and on a tie maxByOrNull keeps the earliest in SnakeDirection.entries.
    return SnakeDirection.entries
        .filter { !it.isOpposite(state.direction) }
        .filter { dir ->
            val next = MapCell((state.head.x + dir.dx).mod(state.columns), (state.head.y + dir.dy).mod(state.rows))
            next !in body
        }
        .maxByOrNull { dir ->
            val next = MapCell((state.head.x + dir.dx).mod(state.columns), (state.head.y + dir.dy).mod(state.rows))
            floodFillCount(next, body, state.columns, state.rows)
        } ?: state.direction // no free move — keep the current direction
}
@Preview
@Composable
private fun SnakeSimulationPreview() {
    SnakeSimulation()
}

/**
 * Each helper below only reads or writes the value of the holder it is given.
 */
private fun readCurrentPlaybackSpeed(state: State<Float>): Float = state.value

private fun readCurrentOnCycleComplete(state: State<(() -> Unit)?>): (() -> Unit)? = state.value
private fun foodRandomNextCell(
    foodRandom: Random,
    availableCells: List<MapCell>,
): MapCell = availableCells.random(foodRandom)
private fun readMapIndex(state: MutableIntState): Int = state.intValue
private fun writeMapIndex(state: MutableIntState, value: Int) { state.intValue = value }
private fun readGameState(state: MutableState<SnakeGameState>): SnakeGameState = state.value
private fun writeGameState(state: MutableState<SnakeGameState>, value: SnakeGameState) { state.value = value }
private fun readPrevSnake(state: MutableState<List<MapCell>>): List<MapCell> = state.value
private fun writePrevSnake(state: MutableState<List<MapCell>>, value: List<MapCell>) { state.value = value }
private fun readAnimProgress(state: MutableFloatState): Float = state.floatValue
private fun writeAnimProgress(state: MutableFloatState, value: Float) { state.floatValue = value }
private fun readAccumulatedStepTime(state: MutableFloatState): Float = state.floatValue
private fun writeAccumulatedStepTime(state: MutableFloatState, value: Float) { state.floatValue = value }
private fun readRestartCountdown(state: MutableFloatState): Float = state.floatValue
private fun writeRestartCountdown(state: MutableFloatState, value: Float) { state.floatValue = value }
private fun readTimeLeft(state: MutableFloatState): Float = state.floatValue
private fun writeTimeLeft(state: MutableFloatState, value: Float) { state.floatValue = value }
private fun readAiMode(state: MutableState<Boolean>): Boolean = state.value
private fun writeAiMode(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readLocalPause(state: MutableState<Boolean>): Boolean = state.value
private fun writeLocalPause(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readDeathAnim(state: MutableFloatState): Float = state.floatValue
private fun writeDeathAnim(state: MutableFloatState, value: Float) { state.floatValue = value }
private fun readDeathAnimCountdown(state: MutableFloatState): Float = state.floatValue
private fun writeDeathAnimCountdown(state: MutableFloatState, value: Float) { state.floatValue = value }
