/*
 * Drives the two buttons on the pattern unlock screen. The settings button must start
 * LockSettingsActivity, whose first two preference rows toggle sound and then vibration in
 * LockPreferences. The close button must start ExitActivity, which is already finishing when
 * create returns. Every tap is followed by settle so the click and any database work have run
 * before the next check.
 */
package service

import android.content.Intent
import android.view.ViewGroup
import androidx.preference.PreferenceFragmentCompat
import app.lock.ui.UnlockScreen
import com.app.bm.stone.peter.fingerprintpasscodeapplock.R
import lock.auth.LockPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sparrow.peter.applockapplicationlocker.lock.ActivityUnlockPattern
import sparrow.peter.applockapplicationlocker.settings.LockSettingsActivity
import sparrow.peter.applockapplicationlocker.ui.ExitActivity
import testing.resetDatabase
import testing.settle
import testing.tap

@RunWith(RobolectricTestRunner::class)
class LockScreenButtonsTest {

    @Before
    fun setUp() = resetDatabase()

    /** Settings button: the lock settings, with a banner, whose switches set sound and vibration; close: ExitActivity. */
    @Test
    fun settingsAndCloseButtons() {
        // The locked app's package goes in through EXTRA_PACKAGE_NAME, the same extra
        // LockServiceTest checks on the intent the service starts.
        val lock = Robolectric.buildActivity(ActivityUnlockPattern::class.java,
            Intent().putExtra(UnlockScreen.EXTRA_PACKAGE_NAME, "com.example.locked")).setup().get()
        settle()
        tap(lock.findViewById(R.id.btn_settings))
        settle()
        // nextStartedActivity removes the oldest intent the unlock screen started, so the close
        // button's intent is the only one left to read later.
        val next = shadowOf(lock).nextStartedActivity
        assertEquals(LockSettingsActivity::class.java.name, next.component!!.className)

        // Built from the very intent the button sent, so any extras it carries reach the settings
        // screen.
        val settings = Robolectric.buildActivity(LockSettingsActivity::class.java, next).setup().get()
        settle()
        // A child count of exactly 1 shows the banner view was added once, neither missing nor
        // doubled.
        assertEquals(1, settings.findViewById<ViewGroup>(R.id.ads_container).childCount)
        // The preference list is the RecyclerView of the fragment in frame_container. Its row 0
        // controls sound and row 1 controls vibration, as the asserts below show.
        val list = (settings.supportFragmentManager.findFragmentById(R.id.frame_container) as PreferenceFragmentCompat).listView
        // Both settings start enabled, so each tap below must turn off exactly one of them.
        assertTrue(LockPreferences.isSoundEnabled && LockPreferences.isVibrationEnabled)
        tap(list.getChildAt(0))
        settle()
        assertFalse(LockPreferences.isSoundEnabled)
        assertTrue(LockPreferences.isVibrationEnabled)
        tap(list.getChildAt(1))
        settle()
        assertFalse(LockPreferences.isVibrationEnabled)

        // The unlock screen is still alive, so its close button can be tapped after the settings
        // screen has been checked.
        tap(lock.findViewById(R.id.btn_close))
        settle()
        val exit = shadowOf(lock).nextStartedActivity
        assertEquals(ExitActivity::class.java.name, exit.component!!.className)
        // create() alone is enough, because ExitActivity finishes itself within onCreate.
        assertTrue(Robolectric.buildActivity(ExitActivity::class.java, exit).create().get().isFinishing)
    }
}
