package com.intellij.bro.utils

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
import kotlin.math.min
import org.jetbrains.jewel.ui.component.ActionButton
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text

private const val EMPTY_CHAR = '◌'
private const val BREAKABLE_CHAR = '▒'
private const val INDESTRUCTIBLE_CHAR = '█'
private const val DEFAULT_STURDY_HEALTH = 2

private const val HORIZONTAL_GAP_RATIO = 0.012f
private const val VERTICAL_GAP_RATIO = 1.0f / 100f
private const val INDESTRUCTIBLE_OVERLAP = 0.5f
private const val MAX_BRICK_HEIGHT_RATIO = 4.0f / 100f
private const val MAX_BRICK_HEIGHT_ROWS = 10f

data class BrickBreakerMap(
  val width: Int,
  val height: Int,
  val bricks: List<BrickBreakerMapBrick>,
  val name: String,
) {
  fun brickRect(arenaWidth: Float, arenaHeight: Float, cell: MapCell): BrickBreakerMapRect? {
    // Cells outside the grid give null. With width or height zero, no cell passes.
    if (cell.x !in 0 until width || cell.y !in 0 until height || width <= 0 || height <= 0) return null

    val columnWidth = arenaWidth / width.toFloat()
    // Caps the row height at 0.4% of the arena height, so ten rows fill at most 4% of it. Narrower
    // columns make the rows match the column width instead.
    val maxRowHeight = MAX_BRICK_HEIGHT_RATIO * arenaHeight / MAX_BRICK_HEIGHT_ROWS
    val rowHeight = min(columnWidth, maxRowHeight)
    // A brick spans nearly two columns and two rows from its cell, inset by the gap ratios. For
    // example, arena 800×1000 with width 40 gives columnWidth 20 and rowHeight min(20, 4) = 4, so
    // cell (3, y) starts at x = 60.24 with width 39.76 and height 7.96.
    return BrickBreakerMapRect(
      x = cell.x.toFloat() * columnWidth + columnWidth * HORIZONTAL_GAP_RATIO,
      y = cell.y.toFloat() * rowHeight + rowHeight * VERTICAL_GAP_RATIO,
      width = columnWidth * (2f - HORIZONTAL_GAP_RATIO),
      height = rowHeight * (2f - VERTICAL_GAP_RATIO),
    )
  }

  fun indestructibleBrickRect(arenaWidth: Float, arenaHeight: Float, cell: MapCell): BrickBreakerMapRect? {
    val brickRect = brickRect(arenaWidth, arenaHeight, cell) ?: return null
    // Keeps the brick's top and height, but starts at the brick's horizontal midpoint and is fixed
    // at 1 unit wide.
    return BrickBreakerMapRect(
      x = brickRect.x + brickRect.width * INDESTRUCTIBLE_OVERLAP,
      y = brickRect.y,
      width = 1f,
      height = brickRect.height,
    )
  }
}

fun String.toBrickBreakerMap(name: String, sturdyHealthBySymbol: Map<Char, Int> = emptyMap()): BrickBreakerMap {
  // Empty lines are dropped, so they add no row. An empty string yields a 0×0 map with no bricks.
  val rows: List<String> = trimIndent().lines().filter { it.isNotEmpty() }
  val mapHeight: Int = rows.size
  // The width comes from the longest row. Missing cells in shorter rows stay empty.
  val mapWidth: Int = rows.maxOfOrNull { it.length } ?: 0

  val bricks: MutableList<BrickBreakerMapBrick> = mutableListOf()
  rows.forEachIndexed { rowIndex: Int, row: String ->
    row.forEachIndexed { columnIndex: Int, char: Char ->
      val kind: BrickBreakerMapBrickKind = when {
        char == BREAKABLE_CHAR -> BrickBreakerMapBrickKind.BREAKABLE
        char == INDESTRUCTIBLE_CHAR -> BrickBreakerMapBrickKind.INDESTRUCTIBLE
        // The label binds to the inner loop, so only this character is skipped, not the rest of
        // the row.
        char == EMPTY_CHAR || char.isWhitespace() -> return@forEachIndexed
        // Any other symbol marks a sturdy brick whose health may be looked up by that symbol
        else -> BrickBreakerMapBrickKind.STURDY
      }

      val maxHealth: Int = when (kind) {
        BrickBreakerMapBrickKind.BREAKABLE -> 1
        // Configured health below 1 is raised to 1. Symbols with no entry get
        // DEFAULT_STURDY_HEALTH.
        BrickBreakerMapBrickKind.STURDY -> sturdyHealthBySymbol[char]?.coerceAtLeast(1) ?: DEFAULT_STURDY_HEALTH
        BrickBreakerMapBrickKind.INDESTRUCTIBLE -> 1
      }
      bricks += BrickBreakerMapBrick(cell = MapCell(columnIndex, rowIndex), kind = kind, maxHealth = maxHealth)
    }
  }

  return BrickBreakerMap(width = mapWidth, height = mapHeight, bricks = bricks, name = name)
}

@Preview
@Composable
private fun BrickBreakerMapPreview() {
  val cornerRadius = 4f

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

    Canvas(modifier = Modifier.fillMaxWidth().weight(1f).background(Color.Black.copy(alpha = 0.05f))) {
      val width: Float = size.width
      val height: Float = size.height
      gameMap.bricks.forEach { brick ->
        val rect: BrickBreakerMapRect = gameMap.brickRect(width, height, brick.cell) ?: return@forEach
        when (brick.kind) {
          BrickBreakerMapBrickKind.STURDY, BrickBreakerMapBrickKind.BREAKABLE -> {
            val color: Color = if (brick.kind == BrickBreakerMapBrickKind.STURDY) Color(0xFF7D7D7D) else Color(0xFF4CAF50)
            drawRoundRect(color = color, topLeft = Offset(rect.x, rect.y), size = Size(rect.width, rect.height), cornerRadius = CornerRadius(cornerRadius))

            // Single-hit bricks show no number.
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
            // Drawn with square corners over the full brick rectangle.
            drawRect(color = SimulationColors.brickRed, topLeft = Offset(rect.x, rect.y), size = Size(rect.width, rect.height))
          }
        }
      }
    }
  }
}
