/*
 * Watches which app is in the foreground and shows a lock screen when a locked package comes to
 * the front. onStartCommand sets everything up once: a database flow keeps lockedPackages current,
 * a LiveData observer keeps patternSha1 current, and a coroutine loop calls checkTopApp every 200
 * ms. checkTopApp either locks the top app or, on arrival at the home app, hides all active
 * overlays. showLock picks the overlay kind from the stored lock type.
 */
package sparrow.peter.applockapplicationlocker.services

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope
import com.google.firebase.crashlytics.FirebaseCrashlytics
import app.util.AppInfoUtil
import app.util.AppPrefs
import app.util.NotificationHelper
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import app.lock.screen.LockScreenView
import logging.AppLogger
import app.core.ForegroundAppMonitor
import app.core.LockUtils
import app.lock.ui.OverlayContract
import app.lock.ui.PatternLockOverlayView
import app.lock.ui.PinLockOverlayView
import app.lock.ui.UnlockScreen
import sparrow.peter.applockapplicationlocker.App
import sparrow.peter.applockapplicationlocker.database.AppDatabase
import sparrow.peter.applockapplicationlocker.services.receiver.ScreenOffReceiver
import utils.ContextUtils
import util.BuildChecks

class LockService : LifecycleService() {
    companion object {
        // content of the stored "pattern" key
        @Volatile
        var patternSha1: String? = null
        /**
         * Added to every refresh of lockedPackages, so both installer packages are locked along
         * with whatever the database holds.
         */
        private val packageInstallerPackages = arrayOf("com.google.android.packageinstaller", "com.android.packageinstaller")
        @Volatile
        var lockedPackages: List<String> = ArrayList()
        /**
         * On Android 10 and 11, these packages go through the router's lock screen instead of
         * showLock.
         */
        private val exemptPackages = arrayOf("com.google.android.packageinstaller", "com.android.packageinstaller", "com.android.settings")

        /**
         * Finds the package of the default HOME activity. Returns null when nothing resolves or
         * when the lookup throws, after reporting the exception to Crashlytics.
         */
        private fun queryHomePackage(): String? {
            val homeIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
            return try {
                val resolveInfo = ContextUtils.packageManagerOf(App.getInstance()).resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY)
                resolveInfo?.activityInfo?.packageName
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                null
            }
        }
    }

    private lateinit var scanner: ForegroundAppMonitor
    private lateinit var db: AppDatabase

    private fun showLock(packageName: String) {
        // Judging by the overlay each branch builds, "0" is pattern, "1" is PIN and "2" is face.
        val view = when (AppPrefs.lockType) {
            // Until the stored pattern key is known, the router's pattern screen reads it itself.
            "0" -> patternSha1?.let { PatternLockOverlayView(it, this) } ?: return UnlockScreen.router.showLockScreen(this, packageName)
            "1" -> PinLockOverlayView(this)
            "2" -> {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                    throw IllegalStateException("sdk < 21, can't unlock face!")

                // Face unlock runs in a coroutine and needs the camera permission. Without it, a
                // warning notification is shown and the pattern lock is used instead.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    lifecycleScope.launch {
                        LockUtils.openLockViewFace(this@LockService, packageName)
                    }
                    return
                }

                NotificationHelper.showNoCameraWarning(this)
                patternSha1?.let { PatternLockOverlayView(it, this) } ?: return UnlockScreen.router.showLockScreen(this, packageName)
            }
            else -> throw Exception("Unknown lock type")
        }

        // Reached only when a pattern or PIN overlay was built, because every other path has
        // already returned or thrown.
        view.setIcon(AppInfoUtil.getAppIcon(packageName))
        view.show()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // A repeated start finds the watchers below already running.
        if (::scanner.isInitialized) return START_STICKY_COMPATIBILITY
        scanner = ForegroundAppMonitor(this)
        db = AppDatabase.getDatabase(application)
        lifecycleScope.launch {
            // Each emission rebuilds the whole list. For example, rows for two apps give four
            // entries: those two apps plus both installer packages.
            db.getPackageDao().observeAll().collect { all ->
                lockedPackages = all.map { it.packageName } + packageInstallerPackages
            }
        }
        db.getKeyDao().getKey("pattern").observe(this) { key ->
            patternSha1 = key?.value
        }

        if (BuildChecks.isOreoOrLater()) {
            NotificationHelper.showForegroundNotification(this)
        }
        // Runs about five times a second until the service's lifecycle ends, when lifecycleScope
        // cancels the loop.
        lifecycleScope.launch {
            while (true) {
                checkTopApp()
                delay(200)
            }
        }
        lifecycle.addObserver(ScreenOffReceiver.Observer(this))
        return START_STICKY_COMPATIBILITY
    }

    private fun checkTopApp() {
        val apps = scanner.recentPackages
        // The last entry of recentPackages is taken as the current foreground app, and the one
        // before it as the previous app.
        val topPackage = apps.last()
        AppLogger.storePackage(if (topPackage.isBlank()) "blank" else topPackage)

        // no lock within 300 ms of the last unlock
        val shouldLock = lockedPackages.contains(topPackage) &&
                topPackage != apps.elementAt(apps.size-2) &&
                System.currentTimeMillis() - LockScreenView.peekUnlockTime() > 300L

        // A lock fires only on a switch into a locked app. If the previous entry is "a", the top
        // is locked "b" and the last unlock was 1000 ms ago, the app locks. On the next tick, top
        // and previous are both "b", so nothing happens.
        when {
            shouldLock -> {
                AppLogger.debug("showing lock for: $topPackage")
                // Android 10 and 11 use showLock for non-exempt packages. Every other version, and
                // the exempt packages, use the router.
                if (Build.VERSION.SDK_INT in Build.VERSION_CODES.Q..Build.VERSION_CODES.R && !exemptPackages.contains(topPackage))
                    showLock(topPackage)
                else
                    UnlockScreen.router.showLockScreen(this, topPackage)
            }

            topPackage == queryHomePackage() -> {
                // Overlays are hidden only when the previous entry differs from the top package,
                // meaning home has just come to the front. After hiding, the overlays are removed
                // from the active list.
                if (apps.elementAt(apps.size-2) != topPackage) {
                    OverlayContract.overlayWindow.activeOverlays.forEach {
                        it.hide()
                    }
                    OverlayContract.overlayWindow.activeOverlays.clear()
                }
            }
        }
    }
}
