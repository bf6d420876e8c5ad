/*
 * Turns touches into a lock pattern on a 3×3 grid and draws it. onTouchEvent starts a new pattern
 * on a down event and feeds every move sample through addHit, which maps points to cells and fills
 * in skipped middle cells; it reports the pattern when the finger lifts, and the listener hears
 * each step. onDraw paints the dots, the chosen cells and the trail from the same pattern list;
 * stealth mode and displayMode change only how they look.
 */
package com.android.library.lockscreens.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * A 3×3 lock-pattern grid the user draws on. The listener hears when a pattern starts, each added
 * cell, the finished pattern and a cleared one.
 */
class PatternView @JvmOverloads constructor(
  ctx: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : View(ctx, attrs, defStyle) {

  /** A grid cell. [of] hands out one object per cell, so patterns compare equal as lists. */
  class Cell private constructor(private val row: Int, private val column: Int) {
    fun getRow(): Int = row
    fun getColumn(): Int = column

    companion object {
      /**
       * Built once, so of(row, column) returns the same instance every time and identity equality
       * is enough; indexes outside 0..2 throw.
       */
      private val cells = Array(3) { row -> Array(3) { column -> Cell(row, column) } }

      @JvmStatic
      fun of(row: Int, column: Int): Cell = cells[row][column]
    }
  }

  enum class DisplayMode { Correct, Wrong }

  interface OnPatternListener {
    fun onPatternStart()
    fun onPatternCleared()
    fun onPatternCellAdded(pattern: List<Cell>)
    fun onPatternDetected(newPattern: List<Cell>)
  }

  interface PatternListener {
    fun onPatternStart()
    fun onPatternComplete(pattern: List<Cell>)
    fun onPatternProgress(progressPattern: List<Cell>)
    fun onPatternReset()
  }

  /**
   * Passed to listeners as is, so a list they keep changes on the next touch.
   */
  private val pattern = ArrayList<Cell>()
  private var listener: OnPatternListener? = null
  private var inputEnabled = true
  private var inStealthMode = false
  private var inProgress = false
  private var touchX = 0f
  private var touchY = 0f

  /** Wrong draws the pattern in red. */
  var displayMode = DisplayMode.Correct
    set(value) {
      field = value
      invalidate()
    }

  private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
  private val cellPaint = Paint(Paint.ANTI_ALIAS_FLAG)
  private val pathPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.STROKE
    strokeCap = Paint.Cap.ROUND
  }

  private val cellWidth get() = (width - paddingLeft - paddingRight) / 3f
  private val cellHeight get() = (height - paddingTop - paddingBottom) / 3f

  fun setOnPatternListener(listener: OnPatternListener) {
    this.listener = listener
  }

  /**
   * Adapts the second listener shape; only one listener is kept, so each call replaces the
   * previous one.
   */
  fun setOnPatternListener(listener: PatternListener) {
    this.listener = object : OnPatternListener {
      override fun onPatternStart() = listener.onPatternStart()
      override fun onPatternCleared() = listener.onPatternReset()
      override fun onPatternCellAdded(pattern: List<Cell>) = listener.onPatternProgress(pattern)
      override fun onPatternDetected(newPattern: List<Cell>) = listener.onPatternComplete(newPattern)
    }
  }

  fun setInputEnabled(enabled: Boolean) {
    inputEnabled = enabled
  }

  /** In stealth mode no trail is drawn. */
  fun setInStealthMode(inStealthMode: Boolean) {
    this.inStealthMode = inStealthMode
    invalidate()
  }

  fun clearPattern() {
    resetPattern()
    listener?.onPatternCleared()
  }

  /**
   * Unlike clearPattern, this tells no listener; it runs when a new touch starts.
   */
  private fun resetPattern() {
    pattern.clear()
    inProgress = false
    displayMode = DisplayMode.Correct
  }

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    val width = getDefaultSize(suggestedMinimumWidth, widthMeasureSpec)
    val height = getDefaultSize(suggestedMinimumHeight, heightMeasureSpec)
    // Square, unless one side is left open.
    val size = min(width, height).takeIf { it > 0 } ?: max(width, height)
    // For example, 600 wide and 400 high gives 400×400, while 600 and 0 gives 600×600.
    setMeasuredDimension(size, size)
  }

  override fun onTouchEvent(event: MotionEvent): Boolean {
    // Returning false lets the parent views handle the touch while input is off.
    if (!inputEnabled || !isEnabled) return false
    touchX = event.x
    touchY = event.y
    when (event.action) {
      MotionEvent.ACTION_DOWN -> {
        resetPattern()
        addHit(event.x, event.y)
      }
      MotionEvent.ACTION_MOVE -> {
        // Batched history points are walked first, so a fast swipe still passes through every cell
        // it crossed.
        for (i in 0 until event.historySize) addHit(event.getHistoricalX(i), event.getHistoricalY(i))
        addHit(event.x, event.y)
      }
      MotionEvent.ACTION_UP -> if (pattern.isNotEmpty()) {
        inProgress = false
        listener?.onPatternDetected(pattern)
      }
      MotionEvent.ACTION_CANCEL -> clearPattern()
    }
    invalidate()
    return true
  }

  private fun addHit(x: Float, y: Float) {
    val cell = cellAt(x, y) ?: return
    if (cell in pattern) return
    val last = pattern.lastOrNull()
    if (last == null) {
      inProgress = true
      listener?.onPatternStart()
    } else {
      // A cell passed over on a straight line between two chosen cells is chosen too.
      val rowStep = cell.getRow() - last.getRow()
      val columnStep = cell.getColumn() - last.getColumn()
      // Steps run from -2 to 2. When neither step is ±1, the move jumps over a whole cell: (0,0)
      // to (0,2) adds (0,1) and (0,0) to (2,2) adds (1,1), while a knight step such as (0,0) to
      // (2,1) adds none.
      if (abs(rowStep) != 1 && abs(columnStep) != 1) {
        val middle = Cell.of(last.getRow() + rowStep / 2, last.getColumn() + columnStep / 2)
        if (middle !in pattern) addCell(middle)
      }
    }
    addCell(cell)
  }

  private fun addCell(cell: Cell) {
    pattern.add(cell)
    listener?.onPatternCellAdded(pattern)
  }

  private fun cellAt(x: Float, y: Float): Cell? {
    // A touch hits a cell when it lies within 40% of the cell's smaller side from the centre, e.g.
    // 40 px for 100 px cells; the gaps between cells hit nothing.
    val hitRadius = min(cellWidth, cellHeight) * 0.4f
    for (row in 0..2) {
      for (column in 0..2) {
        if (hypot(x - centerX(column), y - centerY(row)) < hitRadius) return Cell.of(row, column)
      }
    }
    return null
  }

  private fun centerX(column: Int) = paddingLeft + (column + 0.5f) * cellWidth

  private fun centerY(row: Int) = paddingTop + (row + 0.5f) * cellHeight

  override fun onDraw(canvas: Canvas) {
    // Dots scale with the cell: 100 px cells give 10 px dots and strokes, and 15 px chosen cells.
    val radius = min(cellWidth, cellHeight) / 10f
    val color = if (displayMode == DisplayMode.Wrong) Color.RED else Color.WHITE
    pathPaint.color = color
    pathPaint.strokeWidth = radius
    cellPaint.color = color

    if (!inStealthMode) {
      for (i in 1 until pattern.size) {
        val from = pattern[i - 1]
        val to = pattern[i]
        canvas.drawLine(centerX(from.getColumn()), centerY(from.getRow()),
            centerX(to.getColumn()), centerY(to.getRow()), pathPaint)
      }
      val last = pattern.lastOrNull()
      // While the finger is down, a line runs from the last chosen cell to the current touch.
      if (inProgress && last != null) {
        canvas.drawLine(centerX(last.getColumn()), centerY(last.getRow()), touchX, touchY, pathPaint)
      }
    }

    for (row in 0..2) {
      for (column in 0..2) {
        // Stealth mode also hides which cells are chosen, though the pattern is still recorded.
        val chosen = !inStealthMode && Cell.of(row, column) in pattern
        canvas.drawCircle(centerX(column), centerY(row),
            if (chosen) radius * 1.5f else radius, if (chosen) cellPaint else dotPaint)
      }
    }
  }
}
