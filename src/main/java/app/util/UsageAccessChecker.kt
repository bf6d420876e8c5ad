/*
 * Checks the usage-stats app op for this app's uid and package.
 */
package app.util

import android.app.AppOpsManager
import android.content.Context
import android.os.Process

object UsageAccessChecker {
    /** Whether the user has granted this app usage access (the "get usage stats" app op). */
    fun hasUsageAccess(context: Context): Boolean {
        val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        val mode = appOps.checkOpNoThrow("android:get_usage_stats",
                Process.myUid(), context.packageName)
        // Only MODE_ALLOWED counts; MODE_DEFAULT, the state before the user ever chose, reads as
        // no access.
        return mode == AppOpsManager.MODE_ALLOWED
    }
}
