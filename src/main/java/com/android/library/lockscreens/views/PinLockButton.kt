/*
 * A single PIN pad key that inflates its own layout, shows its label in a number text child and
 * flashes a click-effect child. A touch down reports the press to the listener and makes the
 * effect opaque; release fades it back to transparent over 500 ms. The styling properties write
 * straight through to the inflated children, found by id through a cache, so they work only once
 * the constructor has inflated the layout.
 */
package com.android.library.lockscreens.views

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import face.LayoutRes
import face.LockViewIds

class PinLockButton : FrameLayout {

    @JvmOverloads
    constructor(ctx: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
            super(ctx, attrs, defStyle) {
        LayoutInflater.from(ctx).inflate(LayoutRes.pinLockButton, this, true)
        // The effect starts hidden and is seen only from a press until its fade ends.
        findCachedView(LockViewIds.clickEffect).alpha = 0.0f
        clickAnimator = ObjectAnimator.ofFloat(findCachedView(LockViewIds.clickEffect), "alpha",
            1f,
            0f).also {
            it.duration = 500L
        }
    }

    interface OnButtonClickListener {
        fun onClick(button: PinLockButton?)
    }

    private val clickAnimator: ObjectAnimator
    var mClickListener: OnButtonClickListener? = null

    var textNumber: String = ""
        set(value) {
            field = value
            (findCachedView(LockViewIds.numberText) as TextView).text = value
        }
    var textSize: Float = 20f
        set(value) {
            // Scaled pixels follow the user's font size setting as well as density.
            field = value
            (findCachedView(LockViewIds.numberText) as TextView).setTextSize(
                TypedValue.COMPLEX_UNIT_SP,
                textSize
            )
        }
    var backgroundRes: Int = 0
        set(value) {
            field = value
            findCachedView(LockViewIds.clickEffect).setBackgroundResource(value)
        }
    var typeFace: Typeface? = null
        set(value) {
            field = value
            (findCachedView(LockViewIds.numberText) as TextView).typeface = value
        }
    var textColor: Int = 0
        set(value) {
            field = value
            (findCachedView(LockViewIds.numberText) as TextView).setTextColor(value)
        }


    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Fires on press rather than release, so a key counts even if the finger then
                // slides off.
                mClickListener?.onClick(this)
                // Stops a fade left from the previous tap so the effect jumps back to fully
                // opaque.
                clickAnimator.cancel()
                findCachedView(LockViewIds.clickEffect).alpha = 1f
            }
            MotionEvent.ACTION_UP -> clickAnimator.start()
            else -> return super.onTouchEvent(event)
        }
        // Down and up are consumed so the button keeps receiving the rest of the gesture.
        return true
    }

    /**
     * Initialized before the constructor body runs, so the constructor can already use
     * findCachedView.
     */
    val viewCache: MutableMap<Int, View> = mutableMapOf()

    // Looks up a child view by id, caching it once found.
    fun findCachedView(id: Int): View {
        // Misses are not stored, so a later call searches the tree again.
        return viewCache[id] ?: findViewById<View>(id).also {
            if (it != null) viewCache[id] = it
        }
    }
}
