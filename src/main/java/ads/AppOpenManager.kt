package ads

import android.app.Activity
import logging.AppLogger

/**
 * Shows an app-open ad on activity start when one is loaded. The app has no app-open ad unit, so
 * none is ever loaded and each request is only logged.
 */
class AppOpenManager {

    fun showAdIfAvailable(activity: Activity) {
        AppLogger.debug("No app open ad to show on ${activity.javaClass.simpleName}")
    }
}
