/*
 * Checks LockService's polling against Robolectric's usage-stats shadow. Each service test puts
 * one package in the locked table, starts the service, then adds MOVE_TO_FOREGROUND events and
 * advances the main looper by 200 ms to see which activity the service started. Static state (the
 * service's pattern hash and package list, and the unlock screen's last unlock time) is reset in
 * setUp so no test sees what an earlier one left. The boot receiver and the screen-off receiver
 * are covered separately.
 */
package service

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Process
import app.lock.screen.LockScreenView
import app.lock.ui.OverlayContract
import app.lock.ui.PatternLockOverlayView
import app.lock.ui.UnlockScreen
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import repository.LockedApp
import sparrow.peter.applockapplicationlocker.database.AppDatabase
import sparrow.peter.applockapplicationlocker.lock.ActivityUnlockPattern
import sparrow.peter.applockapplicationlocker.services.LockService
import testing.resetDatabase
import testing.settle
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LockServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val locked = "com.example.locked"

    @Before
    fun setUp() {
        resetDatabase()
        LockService.patternSha1 = null
        LockService.lockedPackages = emptyList()
        // Time 0 puts the last unlock far in the past, so the first arrival of a locked app is not
        // let through.
        unlockedAt(0L)
        // Marks usage-stats access as allowed for this app's uid, the way the user would in system
        // settings.
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
    }

    /**
     * lastUnlockTime is a private static field of LockScreenView, so it is written by reflection,
     * and set(null, ...) works only because it is static.
     */
    private fun unlockedAt(time: Long) =
        LockScreenView::class.java.getDeclaredField("lastUnlockTime").run { isAccessible = true; set(null, time) }

    /** Locks [locked] in the packages table, as the locker list does, and starts the service. */
    private fun startService(): ServiceController<LockService> {
        // runBlocking waits until the insert is done, so the row exists before the service is
        // created and loads its list.
        runBlocking { AppDatabase.getDatabase(app).getPackageDao().insert(LockedApp(locked)) }
        // startCommand(0, 1) means no flags and start id 1, like the first start the system would
        // deliver.
        val service = Robolectric.buildService(LockService::class.java).create().startCommand(0, 1)
        settle()
        return service
    }

    /** [pkg] moves to the front; one 200 ms tick of the service; the activity it started, if any. */
    private fun toFront(pkg: String): Intent? {
        shadowOf(app.getSystemService(UsageStatsManager::class.java))
            .addEvent(pkg, System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND)
        // The 5 ms pause ensures the next event gets a later timestamp than this one.
        Thread.sleep(5)
        // Moves the looper clock 200 ms ahead and runs everything the service scheduled within
        // that span.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        // Pops the oldest activity started from the application context, and null means this tick
        // started nothing.
        return shadowOf(app).nextStartedActivity
    }

    /** Foreground notification; a locked app in front gets its unlock screen, once, not right after an unlock. */
    @Test
    fun lockedAppInFrontGetsItsUnlockScreen() {
        val service = startService().get()
        // lastForegroundNotification is set only by startForeground, so a non-null value shows the
        // service went foreground.
        assertNotNull(shadowOf(service).lastForegroundNotification)

        assertNull(toFront("com.example.other"))
        val lock = toFront(locked)!!
        assertEquals(ActivityUnlockPattern::class.java.name, lock.component!!.className)
        assertEquals(locked, lock.getStringExtra(UnlockScreen.EXTRA_PACKAGE_NAME))
        // A further second of ticks with the locked app still in front must not start its unlock
        // screen again.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertNull(shadowOf(app).nextStartedActivity)

        // Switching to another app first makes the next event a fresh arrival of the locked app.
        assertNull(toFront("com.example.other"))
        // An unlock stamped now puts the next arrival just after an unlock, which must start
        // nothing.
        unlockedAt(System.currentTimeMillis())
        assertNull(toFront(locked))
    }

    /** The home screen coming to the front hides and forgets the open overlays. */
    @Test
    fun homeInFrontHidesOverlays() {
        val service = startService().get()
        // Makes com.example.home the package that resolves the HOME intent, so a foreground event
        // for it counts as the home screen.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.example.home" } })
        // The overlay is shown with the service as its context, and idling the looper lets it
        // attach to its window.
        val overlay = PatternLockOverlayView("key", service).apply { show() }
        ShadowLooper.idleMainLooper()
        assertTrue(overlay.isAttachedToWindow)

        toFront("com.example.home")
        // The shared overlay window's list must be empty, not merely hidden, and the view itself
        // detached.
        assertTrue(OverlayContract.overlayWindow.activeOverlays.isEmpty())
        assertFalse(overlay.isAttachedToWindow)
    }

    @Test
    fun bootStartsTheService() {
        // The system's boot broadcast goes to the app's receiver, and nextStartedService only
        // proves LockService was asked to start.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        settle()
        assertEquals(LockService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    /**
     * Screen off sends the user home while the service runs, once also after a second start
     * command, and no longer once it is gone.
     */
    @Test
    fun screenOffGoesHome() {
        // A second start command (id 2) must not register the screen-off handling again. If it
        // did, two home intents would be queued and the assertNull below would fail.
        val service = startService().startCommand(0, 2)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        settle()
        // The popped intent carries CATEGORY_HOME, so the screen-off handling sent the user home.
        assertTrue(shadowOf(app).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
        assertNull(shadowOf(app).nextStartedActivity)

        // After destroy, screen off must start nothing, so the receiver is gone with the service.
        service.destroy()
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        settle()
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
