package com.intellij.bro.utils

import kotlin.math.min

data class BrickBreakerMap(
  val columns: Int,
  val rows: Int,
  val bricks: List<BrickBreakerMapBrick>,
  val name: String,
) {
  /**
   * With duplicate cells, associate keeps the last brick listed for that cell.
   */
  private val brickKindsByCell: Map<MapCell, BrickBreakerMapBrickKind> by lazy {
    bricks.associate { it.cell to it.kind }
  }

  fun horizontalGap(canvasWidth: Float): Float = canvasWidth * HORIZONTAL_GAP_RATIO

  fun verticalGap(canvasHeight: Float): Float = canvasHeight * VERTICAL_GAP_RATIO

  fun breakableBrickWidth(canvasWidth: Float): Float {
    // An empty grid yields 0 instead of dividing by zero.
    if (columns == 0) return ZERO_F
    val gap = horizontalGap(canvasWidth)
    // One gap before each column plus one after the last: width 1000, 10 columns gives gap 12,
    // total 132, brick 86.8.
    val totalGap = gap * (columns + 1)
    return (canvasWidth - totalGap).coerceAtLeast(ZERO_F) / columns
  }

  fun breakableBrickHeight(canvasHeight: Float): Float {
    if (rows == 0) return ZERO_F
    val reference = canvasHeight * BREAKABLE_BRICK_HEIGHT_RATIO
    val refRows = BREAKABLE_BRICK_REFERENCE_ROWS
    // Above 10 rows the reference shrinks proportionally; min() keeps gaps fitting. Height 500, 20
    // rows: byRows 10, byAvailable 19.75, so 10.
    val byRows = if (rows <= refRows) reference else reference * refRows / rows
    val verticalGap = verticalGap(canvasHeight)
    val totalVerticalGap = verticalGap * (rows + 1)
    val byAvailable = (canvasHeight - totalVerticalGap).coerceAtLeast(ZERO_F) / rows
    return min(byRows, byAvailable)
  }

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

  fun indestructibleRect(canvasWidth: Float, canvasHeight: Float, cell: MapCell): BrickBreakerMapRect {
    val base = cellRect(canvasWidth, canvasHeight, cell)
    val hGap = horizontalGap(canvasWidth)
    val vGap = verticalGap(canvasHeight)

    // Expand outward, but never past canvas edge or adjacent brick border
    val left  = if (cell.x == 0)          hGap else hGap / 2f + 0.5f
    val right = if (cell.x == columns - 1) hGap else hGap / 2f + 0.5f
    val top    = if (cell.y == 0)         vGap else vGap / 2f + 0.5f
    val bottom = if (cell.y == rows - 1)  vGap else vGap / 2f + 0.5f

    // Edge sides reach the canvas border; two adjacent interior indestructible cells each add
    // hGap/2 + 0.5, overlapping by 1 unit.
    return BrickBreakerMapRect(
      x      = base.x - left,
      y      = base.y - top,
      width  = base.width  + left + right,
      height = base.height + top  + bottom,
    )
  }

  fun brickRect(canvasWidth: Float, canvasHeight: Float, cell: MapCell): BrickBreakerMapRect? {
    // A cell with no brick returns null.
    val kind = brickKindsByCell[cell] ?: return null
    return when (kind) {
      BrickBreakerMapBrickKind.BREAKABLE -> cellRect(canvasWidth, canvasHeight, cell)
      BrickBreakerMapBrickKind.STURDY -> cellRect(canvasWidth, canvasHeight, cell)
      BrickBreakerMapBrickKind.INDESTRUCTIBLE -> indestructibleRect(canvasWidth, canvasHeight, cell)
    }
  }

  private companion object {
    private const val ZERO_F: Float = 0f
    private const val HORIZONTAL_GAP_RATIO: Float = 0.012f
    private const val VERTICAL_GAP_RATIO: Float = 0.010f
    private const val BREAKABLE_BRICK_HEIGHT_RATIO: Float = 0.040f
    private const val BREAKABLE_BRICK_REFERENCE_ROWS: Float = 10f
  }
}
