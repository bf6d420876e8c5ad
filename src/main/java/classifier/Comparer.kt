/*
 * Contract for scoring how far a bitmap lies from some reference.
 */
package classifier

import android.graphics.Bitmap

interface Comparer {
    fun distance(bitmap: Bitmap): Float
}
