/*
 * Reads facts about apps from the PackageManager: an app's icon, and whether it counts as a system
 * app. isSystemApp is true when either flag is set, so a preinstalled app stays a system app after
 * an update.
 */
package app.util

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import sparrow.peter.applockapplicationlocker.App

object AppInfoUtil {
    /** The app's icon, or the system's default icon when the package is not installed. */
    fun getAppIcon(packageName: String): Drawable {
        val pm = App.getInstance().packageManager
        return try {
            pm.getApplicationIcon(packageName)
        } catch (e: PackageManager.NameNotFoundException) {
            pm.defaultActivityIcon
        }
    }

    fun isSystemApp(info: ApplicationInfo): Boolean =
        info.flags and (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
}
