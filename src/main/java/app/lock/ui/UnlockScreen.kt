/*
 * Picks and starts the unlock activity for the chosen lock type. getUnlockActivity maps the stored
 * type to an activity class and checks the camera permission at call time for the face lock.
 * showLockScreen launches that class, with the locked package name as an extra.
 */
package app.lock.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import app.util.AppPrefs
import sparrow.peter.applockapplicationlocker.lock.ActivityUnlockFace
import sparrow.peter.applockapplicationlocker.lock.ActivityUnlockPattern
import sparrow.peter.applockapplicationlocker.lock.ActivityUnlockPin

/** An unlock activity; [router] picks the one of the chosen lock type. */
interface UnlockScreen {

    /**
     * Any stored type other than "1" or "2", such as "0" or an unexpected "7", yields the pattern
     * screen.
     */
    object Router {
        /**
         * "0" pattern, "1" PIN, "2" face ([AppPrefs.lockType]); face falls back to the pattern
         * without the camera permission, as the lock service does.
         */
        fun getUnlockActivity(context: Context): Class<out Activity> = when (AppPrefs.lockType) {
            "1" -> ActivityUnlockPin::class.java
            "2" -> if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED) ActivityUnlockFace::class.java else ActivityUnlockPattern::class.java
            else -> ActivityUnlockPattern::class.java
        }

        /** Puts the unlock screen over the locked app [packageName]; called from the service. */
        fun showLockScreen(context: Context, packageName: String) {
            // FLAG_ACTIVITY_NEW_TASK is what lets a non-activity context, such as a service, start
            // the activity.
            context.startActivity(
                Intent(context, getUnlockActivity(context))
                    .putExtra(EXTRA_PACKAGE_NAME, packageName)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }

    companion object {
        /** The action with which this app unlocks itself (EntryActivity). */
        const val ACTION_UNLOCK_MAIN = "android.intent.action.UNLOCK_MAIN"
        const val EXTRA_PACKAGE_NAME = "package_name"

        /**
         * The same object as Router, reachable as UnlockScreen.router.
         */
        val router = Router
    }
}
