/*
 * Draws one PIN indicator dot whose style follows isFilled. Setting the flag invalidates the view,
 * so the next frame shows the change.
 */
package widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import kotlin.math.min

/** One dot of the PIN indicator: a circle filling the view, filled or as a ring. */
class Dot(ctx: Context) : View(ctx) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }

    var isFilled: Boolean = false
        set(value) {
            field = value
            invalidate()
        }

    override fun onDraw(canvas: Canvas) {
        paint.style = if (isFilled) Paint.Style.FILL else Paint.Style.STROKE
        paint.strokeWidth = min(width, height) / 10f
        // Half the stroke lies outside the radius, so subtracting the stroke keeps the ring inside
        // the view. A 30 px view gives stroke 3 and radius 13.5, so the outer edge reaches exactly
        // 15.
        val radius = (min(width, height) - paint.strokeWidth) / 2f
        canvas.drawCircle(width / 2f, height / 2f, radius, paint)
    }
}
