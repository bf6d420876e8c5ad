/*
 * Returns a context's package manager through one shared function.
 */
package utils

import android.content.Context
import android.content.pm.PackageManager

object ContextUtils {
    fun packageManagerOf(context: Context): PackageManager = context.packageManager
}
