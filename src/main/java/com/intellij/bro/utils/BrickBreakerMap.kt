/*
 * Parses a text grid into a brick-breaker level and lays its bricks out on a canvas of any size.
 * toBrickBreakerMap gives each character a brick kind and a maximum health. BrickBreakerMap then
 * derives gaps and brick sizes from the canvas dimensions on every call, so only the cell-to-kind
 * lookup is cached. A preview composable cycles through BrickBreakerMaps.all and draws each level
 * from those rectangles.
 */
package com.intellij.bro.utils

import kotlin.math.min
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.jewel.ui.component.ActionButton
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text

/**
 * Cells use column x and row y from the top-left; geometry methods take the canvas size and return
 * rects in the same units.
 */
data class BrickBreakerMap(
  val columns: Int,
  val rows: Int,
  val bricks: List<BrickBreakerMapBrick>,
  val name: String,
) {
  /**
   * Built on the first lookup; if two bricks share a cell, the later one's kind wins.
   */
  private val brickKindsByCell: Map<MapCell, BrickBreakerMapBrickKind> by lazy {
    bricks.associate { it.cell to it.kind }
  }

  fun horizontalGap(canvasWidth: Float): Float = canvasWidth * HORIZONTAL_GAP_RATIO

  fun verticalGap(canvasHeight: Float): Float = canvasHeight * VERTICAL_GAP_RATIO

  /**
   * Splits the width left after columns + 1 gaps (one at each side); e.g. width 1000 with 10
   * columns gives gap 12, total gap 132 and brick width 86.8.
   */
  fun breakableBrickWidth(canvasWidth: Float): Float {
    if (columns == 0) return 0f
    val gap = horizontalGap(canvasWidth)
    val totalGap = gap * (columns + 1)
    return (canvasWidth - totalGap).coerceAtLeast(0f) / columns
  }

  /**
   * Up to ten rows a brick is 4% of canvas height; with more rows it shrinks in proportion, and it
   * is capped so rows + 1 gaps still fit. E.g. height 500 with 20 rows: byRows 20 * 10 / 20 = 10,
   * byAvailable (500 - 105) / 20 = 19.75, result 10.
   */
  fun breakableBrickHeight(canvasHeight: Float): Float {
    if (rows == 0) return 0f
    val reference = canvasHeight * BREAKABLE_BRICK_HEIGHT_RATIO
    val byRows = if (rows <= BREAKABLE_BRICK_REFERENCE_ROWS) reference else reference * BREAKABLE_BRICK_REFERENCE_ROWS / rows
    val verticalGap = verticalGap(canvasHeight)
    val totalVerticalGap = verticalGap * (rows + 1)
    val byAvailable = (canvasHeight - totalVerticalGap).coerceAtLeast(0f) / rows
    return min(byRows, byAvailable)
  }

  /**
   * One leading gap, then one brick-plus-gap stride per index; with the numbers above, cell (2, 1)
   * starts at x 12 + 2 * 98.8 = 209.6 and y 5 + 15 = 20.
   */
  fun cellRect(canvasWidth: Float, canvasHeight: Float, cell: MapCell): BrickBreakerMapRect {
    val hGap = horizontalGap(canvasWidth)
    val vGap = verticalGap(canvasHeight)
    val bw = breakableBrickWidth(canvasWidth)
    val bh = breakableBrickHeight(canvasHeight)
    return BrickBreakerMapRect(
      x = hGap + cell.x * (bw + hGap),
      y = vGap + cell.y * (bh + vGap),
      width = bw,
      height = bh,
    )
  }

  fun isIndestructible(cell: MapCell): Boolean {
    return brickKindsByCell[cell] == BrickBreakerMapBrickKind.INDESTRUCTIBLE
  }

  /**
   * Grows the cell rect into the surrounding gaps so that neighbouring indestructible bricks draw
   * as one block. Each interior side gains half a gap plus 0.5, so two neighbours overlap by 1
   * unit, and each side on the first or last row or column gains a full gap.
   */
  fun indestructibleRect(canvasWidth: Float, canvasHeight: Float, cell: MapCell): BrickBreakerMapRect {
    val base = cellRect(canvasWidth, canvasHeight, cell)
    val hGap = horizontalGap(canvasWidth)
    val vGap = verticalGap(canvasHeight)

    // Expand outward, but never past canvas edge or adjacent brick border
    val left  = if (cell.x == 0)          hGap else hGap / 2f + 0.5f
    // With gap 12 an interior side grows by 6.5. Because columns is the widest row's length, the
    // last cell of a shorter row counts as interior.
    val right = if (cell.x == columns - 1) hGap else hGap / 2f + 0.5f
    val top    = if (cell.y == 0)         vGap else vGap / 2f + 0.5f
    val bottom = if (cell.y == rows - 1)  vGap else vGap / 2f + 0.5f

    return BrickBreakerMapRect(
      x      = base.x - left,
      y      = base.y - top,
      width  = base.width  + left + right,
      height = base.height + top  + bottom,
    )
  }

  /**
   * Returns null for empty cells; indestructible bricks get the enlarged rect and the other kinds
   * the plain cell rect.
   */
  fun brickRect(canvasWidth: Float, canvasHeight: Float, cell: MapCell): BrickBreakerMapRect? {
    val kind = brickKindsByCell[cell] ?: return null
    return when (kind) {
      BrickBreakerMapBrickKind.BREAKABLE -> cellRect(canvasWidth, canvasHeight, cell)
      BrickBreakerMapBrickKind.STURDY -> cellRect(canvasWidth, canvasHeight, cell)
      BrickBreakerMapBrickKind.INDESTRUCTIBLE -> indestructibleRect(canvasWidth, canvasHeight, cell)
    }
  }

  private companion object {
    private const val HORIZONTAL_GAP_RATIO: Float = 0.012f
    private const val VERTICAL_GAP_RATIO: Float = 0.010f
    private const val BREAKABLE_BRICK_HEIGHT_RATIO: Float = 0.040f
    private const val BREAKABLE_BRICK_REFERENCE_ROWS: Float = 10f
  }
}

/**
 * The empty marker and any whitespace leave a cell empty; every unlisted character becomes a
 * sturdy brick.
 */
private const val EMPTY_CHAR = '◌'
private const val BREAKABLE_CHAR = '▒'
private const val INDESTRUCTIBLE_CHAR = '█'
/**
 * Health for sturdy symbols missing from sturdyHealthBySymbol.
 */
private const val DEFAULT_STURDY_HEALTH = 2

/**
 * Row index follows line order and column index follows character position, so the grid is as wide
 * as its longest line, and shorter lines leave their right-hand cells empty.
 */
fun String.toBrickBreakerMap(name: String, sturdyHealthBySymbol: Map<Char, Int> = emptyMap()): BrickBreakerMap {
  // trimIndent strips the shared indentation; empty lines are dropped so they neither add rows nor
  // shift later row indices.
  val rows: List<String> = trimIndent().lines().filter { it.isNotEmpty() }
  val mapHeight: Int = rows.size
  val mapWidth: Int = rows.maxOfOrNull { it.length } ?: 0

  val bricks: MutableList<BrickBreakerMapBrick> = mutableListOf()
  rows.forEachIndexed { rowIndex: Int, row: String ->
    row.forEachIndexed { columnIndex: Int, char: Char ->
      val kind: BrickBreakerMapBrickKind = when {
        char == BREAKABLE_CHAR -> BrickBreakerMapBrickKind.BREAKABLE
        char == INDESTRUCTIBLE_CHAR -> BrickBreakerMapBrickKind.INDESTRUCTIBLE
        // The label returns from the inner loop only, skipping just this character.
        char == EMPTY_CHAR || char.isWhitespace() -> return@forEachIndexed
        // Any other symbol marks a sturdy brick whose health may be looked up by that symbol
        else -> BrickBreakerMapBrickKind.STURDY
      }

      val maxHealth: Int = when (kind) {
        BrickBreakerMapBrickKind.BREAKABLE -> 1
        // A mapped health below 1 is raised to 1; e.g. a symbol mapped to 0 gets 1, and an
        // unmapped symbol gets 2.
        BrickBreakerMapBrickKind.STURDY -> sturdyHealthBySymbol[char]?.coerceAtLeast(1) ?: DEFAULT_STURDY_HEALTH
        BrickBreakerMapBrickKind.INDESTRUCTIBLE -> 1
      }
      bricks += BrickBreakerMapBrick(cell = MapCell(columnIndex, rowIndex), kind = kind, maxHealth = maxHealth)
    }
  }

  // A string with no rows gives a 0 by 0 map, whose brick width and height are 0.
  return BrickBreakerMap(columns = mapWidth, rows = mapHeight, bricks = bricks, name = name)
}

@Preview
@Composable
private fun BrickBreakerMapPreview() {
  val cornerRadius = 4f

  // Survives recomposition. The buttons wrap it, so stepping back from 0 with n maps lands on n -
  // 1.
  var currentIndex by remember { mutableIntStateOf(0) }
  val gameMap = BrickBreakerMaps.all[currentIndex]

  val textMeasurer = rememberTextMeasurer()

  Column(
    modifier = Modifier.fillMaxSize().padding(vertical = 16.dp),
    horizontalAlignment = Alignment.CenterHorizontally
  ) {
    Row(
      modifier = Modifier.fillMaxWidth().padding(horizontal = 32.dp),
      horizontalArrangement = Arrangement.SpaceBetween,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Text(
        "(${currentIndex + 1}/${BrickBreakerMaps.all.size}) ${gameMap.name}",
        modifier = Modifier.padding(vertical = 12.dp),
        style = TextStyle(fontSize = 28.sp, fontWeight = FontWeight.Bold),
      )

      Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        ActionButton(
          onClick = { currentIndex = (currentIndex - 1 + BrickBreakerMaps.all.size) % BrickBreakerMaps.all.size },
          content = { Icon("brickBreaker/arrow_left.svg", contentDescription = "Previous game map") }
        )
        Spacer(Modifier.width(8.dp))
        ActionButton(
          onClick = { currentIndex = (currentIndex + 1) % BrickBreakerMaps.all.size },
          content = { Icon("brickBreaker/arrow_right.svg", contentDescription = "Next game map") }
        )
      }
    }

    Spacer(Modifier.height(16.dp))

    // Every rect is recomputed from the canvas size on each draw, so the level rescales with the
    // preview.
    Canvas(modifier = Modifier.fillMaxWidth().weight(1f).background(Color.Black.copy(alpha = 0.05f))) {
      val width: Float = size.width
      val height: Float = size.height
      gameMap.bricks.forEach { brick ->
        val rect: BrickBreakerMapRect = gameMap.brickRect(width, height, brick.cell) ?: return@forEach
        when (brick.kind) {
          BrickBreakerMapBrickKind.STURDY, BrickBreakerMapBrickKind.BREAKABLE -> {
            val color: Color = if (brick.kind == BrickBreakerMapBrickKind.STURDY) Color(0xFF7D7D7D) else Color(0xFF4CAF50)
            drawRoundRect(color = color, topLeft = Offset(rect.x, rect.y), size = Size(rect.width, rect.height), cornerRadius = CornerRadius(cornerRadius))

            // Only multi-hit bricks show their health, centred by the measured text size at 60% of
            // the brick height.
            if (brick.maxHealth > 1) {
              val health: String = brick.maxHealth.toString()
              val textLayoutResult = textMeasurer.measure(
                health, style = TextStyle(
                  color = Color.White,
                  fontSize = (rect.height * 0.6f).toSp(),
                  fontWeight = FontWeight.Bold
                )
              )
              val textX: Float = rect.x + (rect.width - textLayoutResult.size.width) / 2f
              val textY: Float = rect.y + (rect.height - textLayoutResult.size.height) / 2f
              drawText(textLayoutResult = textLayoutResult, topLeft = Offset(textX, textY))
            }
          }
          BrickBreakerMapBrickKind.INDESTRUCTIBLE -> {
            // Square corners let the overlapping indestructible rects form one continuous shape.
            drawRect(color = SimulationColors.brickRed, topLeft = Offset(rect.x, rect.y), size = Size(rect.width, rect.height))
          }
        }
      }
    }
  }
}
