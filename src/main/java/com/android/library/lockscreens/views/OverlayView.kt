/*
 * A View whose draw runs each stored canvas action in list order while holding the view's monitor.
 */
package com.android.library.lockscreens.views

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import java.util.LinkedList

class OverlayView(ctx: Context, attrs: AttributeSet?) : View(ctx, attrs) {
    private val drawActions: MutableList<((Canvas) -> Unit)> = LinkedList()

    /**
     * Does not call super, so the background and onDraw are skipped and only the actions paint.
     */
    @Synchronized
    override fun draw(canvas: Canvas) {
        for (action in drawActions) {
            action(canvas)
        }
    }
}
