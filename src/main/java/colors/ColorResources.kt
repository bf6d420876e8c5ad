/*
 * Resolves a color resource through ContextCompat, honouring the context's theme.
 */
package colors

import android.content.Context
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

object ColorResources {
    fun color(context: Context, @ColorRes id: Int): Int = ContextCompat.getColor(context, id)
}
