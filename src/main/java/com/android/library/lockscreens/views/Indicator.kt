/*
 * Shows one Dot per entered character in a LinearLayout, sized by screen density. Dots are kept on
 * a stack as they are added, so removeDot always takes off the most recently added one and
 * clearDots pops until none remain.
 */
package com.android.library.lockscreens.views

import android.content.Context
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.widget.LinearLayout
import widget.Dot
import java.util.Stack

class Indicator @JvmOverloads constructor(
    ctx: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : LinearLayout(ctx, attrs, defStyle) {

    private val dots: Stack<Dot> = Stack<Dot>()


    fun addDot() {
        val dot = Dot(context)
        val densityDpi = resources.displayMetrics.densityDpi
        // Dot size in pixels by screen density
        val radius = when(densityDpi){
            // Densities not listed here, such as xxhigh, fall through to the 45 pixel size.
            DisplayMetrics.DENSITY_LOW -> 15
            DisplayMetrics.DENSITY_MEDIUM -> 15
            DisplayMetrics.DENSITY_HIGH -> 30
            DisplayMetrics.DENSITY_XHIGH -> 30
            else -> 45
        }
        val params = LayoutParams(radius, radius)
        // Margins are raw pixels and are not scaled by density.
        params.setMargins(10,10,10,10)
        addView(dot, params)

        dot.isFilled = true
        dots.push(dot)
    }

    fun clearDots() {
        while (!dots.empty()) removeDot()
    }


    fun removeDot() {
        // Removing from an empty row does nothing, so extra backspaces leave no error.
        if (dots.empty()) return
        removeView(dots.pop())
    }
}
