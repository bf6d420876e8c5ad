/*
 * Builds a pure translation matrix, which callers then extend with further post-operations such as
 * a scale.
 */
package graphics

import android.graphics.Matrix

object MatrixUtils {
    /**
     * A new matrix that only translates by [dx], [dy]; callers post their scaling onto it.
     */
    fun translation(dx: Float, dy: Float): Matrix = Matrix().apply { setTranslate(dx, dy) }
}
