/*
 * Checks whether an intent has a handler before it is started, using the activity's package
 * manager.
 */
package util

import android.app.Activity
import android.content.Intent

object ActivityUtils {
    /** Whether some activity can handle [intent]. */
    fun canResolve(activity: Activity, intent: Intent): Boolean =
        intent.resolveActivity(activity.packageManager) != null
}
