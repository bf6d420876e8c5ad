/*
 * Forwards every Timber message to logcat at its own priority. A throwable's stack trace is
 * appended on a new line, and a fixed tag is used when Timber supplies none.
 */
package logging

import android.util.Log
import timber.log.Timber

/** Writes Timber's messages to logcat under the app's tag. */
class AppLogTree : Timber.Tree() {
    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        Log.println(priority, tag ?: "Security", if (t == null) message else "$message\n${Log.getStackTraceString(t)}")
    }
}
