/*
 * A SurfaceView that, once given a width and height, fixes its surface buffer to that pixel size
 * and measures itself as the largest box of that shape inside the bounds the parent offers; until
 * then it takes the full bounds.
 */
package com.android.library.lockscreens.views

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceView
import android.view.View

class AutoFitSurfaceView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) :
    SurfaceView(context, attrs, defStyle) {
    private var aspectRatio: Float = 0.toFloat()

    fun setAspectRatio(width: Int, height: Int) {
        require(width > 0 && height > 0) { "Size cannot be negative" }
        // Float division keeps the fraction: 4 and 3 give about 1.333, where integer division
        // would give 1.
        aspectRatio = width / height.toFloat()
        holder.setFixedSize(width, height)
        // Triggers a new measure pass so onMeasure applies the new ratio.
        requestLayout()
    }

    // Fits the view inside the given bounds while keeping the aspect ratio, if one is set.
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val height = View.MeasureSpec.getSize(heightMeasureSpec)
        if (aspectRatio == 0f) {
            setMeasuredDimension(width, height)
        } else {
            // Example with ratio 1.333: bounds 1000x600 pass the test (1000 >= 800) and measure
            // 800x600, while bounds 600x1000 fail it (600 < 1333) and measure 600x450.
            if (width >= height * aspectRatio) {
                setMeasuredDimension(((height * aspectRatio).toInt()), height)
            } else {
                setMeasuredDimension(width, ((width / aspectRatio).toInt()))
            }
        }
    }

}
