/*
 * Wraps Timber's level calls so callers log through one object; nothing is written until a Tree
 * has been planted.
 */
package logging

import com.google.firebase.crashlytics.FirebaseCrashlytics
import timber.log.Timber

/**
 * The app's one logger: every message goes through Timber (planted in App), and the package that
 * the lock service last saw in front is kept as a Crashlytics key.
 */
object AppLogger {
    fun debug(message: String) = Timber.d(message)

    fun info(message: String) = Timber.i(message)

    fun warn(message: String) = Timber.w(message)

    fun error(t: Throwable) = Timber.e(t)

    fun storePackage(packageName: String) {
        // Each call overwrites the same single key, so a crash report shows only the latest
        // package.
        FirebaseCrashlytics.getInstance().setCustomKey("package", packageName)
    }
}
