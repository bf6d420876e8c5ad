/*
 * Compares the running API level against Oreo and Lollipop.
 */
package util

import android.os.Build

object BuildChecks {
    fun isOreoOrLater(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

    fun isLollipopOrLater(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
}
