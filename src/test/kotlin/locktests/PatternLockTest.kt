/*
 * Tests pattern registration and unlock, the entry activity's choice between registering,
 * unlocking and opening the main screen, the router that locks other apps, and PatternHasher.
 * Activities are built through setup and settled; patterns are drawn with the draw helper, and a
 * child's result reaches its launcher only when deliver hands it over. Preferences are written
 * with commit() so the next activity built reads them at once.
 */
package locktests

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Vibrator
import android.view.View
import android.widget.TextView
import androidx.preference.PreferenceManager
import app.lock.ui.UnlockScreen
import com.android.library.lockscreens.views.PatternView
import com.android.library.lockscreens.views.PatternView.Cell
import com.app.bm.stone.peter.fingerprintpasscodeapplock.R
import lock.auth.PatternHasher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import sparrow.peter.applockapplicationlocker.database.AppDatabase
import sparrow.peter.applockapplicationlocker.lock.ActivityRegisterPattern
import sparrow.peter.applockapplicationlocker.lock.ActivityUnlockPattern
import sparrow.peter.applockapplicationlocker.lock.ActivityUnlockPin
import sparrow.peter.applockapplicationlocker.settings.LockSettingsActivity
import sparrow.peter.applockapplicationlocker.ui.EntryActivity
import sparrow.peter.applockapplicationlocker.ui.ExitActivity
import sparrow.peter.applockapplicationlocker.ui.main.MainActivity
import testing.draw
import testing.patternKey
import testing.resetDatabase
import testing.settle
import testing.storePattern
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PatternLockTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Four cells; registration refuses three with a minimum of 4, so this pattern is of the
     * shortest accepted length.
     */
    private val right = arrayOf(0 to 0, 1 to 1, 2 to 2, 2 to 1)

    @Before
    fun setUp() = resetDatabase()

    /**
     * setup() runs create, start and resume, and settle runs before the activity is returned.
     */
    private fun <T : Activity> start(type: Class<T>, intent: Intent = Intent(app, type)): T =
        Robolectric.buildActivity(type, intent).setup().get().also { settle() }

    private fun Activity.pattern(): PatternView = findViewById(R.id.patternView)
    private fun Activity.message() = findViewById<TextView>(R.id.messageText).text.toString()
    /**
     * Each call takes the next intent off the shadow's queue, so a later call sees a later start
     * or null.
     */
    private fun Activity.nextStarted(): Intent? = shadowOf(this).nextStartedActivity

    /** Hands [child]'s result back to [parent], as the system does when [child] finishes. */
    private fun deliver(parent: Activity, request: Intent, child: Activity) =
        shadowOf(parent).receiveResult(request, shadowOf(child).resultCode, shadowOf(child).resultIntent)
            .also { settle() }

    private fun setLockThisApp(on: Boolean) = PreferenceManager.getDefaultSharedPreferences(app).edit()
        .putBoolean(app.getString(R.string.key_lock_this_app), on).commit()

    @Test
    fun unlockWithRightAndWrongPattern() {
        storePattern(*right)
        val unlock = start(ActivityUnlockPattern::class.java)
        val vibrator = shadowOf(app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)

        // A wrong pattern, and one of only three cells, are refused; each shows the message,
        // vibrates (on by default) and clears after 2 s.
        for (wrong in listOf(arrayOf(0 to 0, 0 to 1, 0 to 2, 1 to 2), arrayOf(0 to 0, 1 to 1, 2 to 2))) {
            unlock.pattern().draw(*wrong)
            assertEquals(app.getString(R.string.pattern_wrong), unlock.message())
            assertEquals(PatternView.DisplayMode.Wrong, unlock.pattern().displayMode)
            assertEquals(500L, vibrator.milliseconds)
            assertFalse(unlock.isFinishing)
            // The wrong display is cleared by a delayed reset, so the looper is moved 2 s ahead
            // before checking.
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
            assertEquals(PatternView.DisplayMode.Correct, unlock.pattern().displayMode)
        }

        unlock.pattern().draw(*right)
        assertTrue(unlock.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(unlock).resultCode)
    }

    @Test
    fun firstStartRegistersPatternThenOpensMain() {
        val entry = start(EntryActivity::class.java)
        // With no pattern stored, the entry activity sends the user to register one first.
        val request = entry.nextStarted()!!
        assertEquals(ActivityRegisterPattern::class.java.name, request.component!!.className)

        val register = start(ActivityRegisterPattern::class.java, request)
        register.pattern().draw(0 to 0, 0 to 1, 0 to 2)
        assertEquals(app.getString(R.string.pattern_too_short, 4), register.message())
        register.pattern().draw(*right)
        assertEquals(app.getString(R.string.confirm_pattern), register.message())
        // A differing confirmation shows pattern_wrong but keeps the first pattern pending:
        // drawing it again completes registration.
        register.pattern().draw(0 to 0, 0 to 1, 0 to 2, 1 to 2)
        assertEquals(app.getString(R.string.pattern_wrong), register.message())
        register.pattern().draw(*right)
        assertTrue(register.isFinishing)

        // The register screen's result goes back to the entry activity, which then opens
        // MainActivity and finishes.
        deliver(entry, request, register)
        val stored = AppDatabase.getDatabase(app).getKeyDao().getKey("pattern")
        // Room's LiveData loads only while observed, so an observer is attached and the settle
        // below lets the load finish.
        stored.observeForever { }
        settle()
        assertEquals(patternKey(*right), stored.value!!.value)
        assertEquals(MainActivity::class.java.name, entry.nextStarted()!!.component!!.className)
        assertTrue(entry.isFinishing)
    }

    @Test
    fun laterStartObeysLockThisApp() {
        storePattern(*right)
        // With lock-this-app off, the stored pattern is not asked for and the entry opens
        // MainActivity directly.
        setLockThisApp(false)
        val open = start(EntryActivity::class.java)
        assertEquals(MainActivity::class.java.name, open.nextStarted()!!.component!!.className)

        setLockThisApp(true)
        val entry = start(EntryActivity::class.java)
        val request = entry.nextStarted()!!
        // With lock-this-app on, the entry asks for ACTION_UNLOCK_MAIN on the pattern screen
        // before MainActivity.
        assertEquals(UnlockScreen.ACTION_UNLOCK_MAIN, request.action)
        assertEquals(ActivityUnlockPattern::class.java.name, request.component!!.className)
        val unlock = start(ActivityUnlockPattern::class.java, request)
        unlock.pattern().draw(*right)
        deliver(entry, request, unlock)
        assertEquals(MainActivity::class.java.name, entry.nextStarted()!!.component!!.className)

        // Back on the app's own lock is not intercepted: it cancels, and the app closes.
        val second = start(EntryActivity::class.java)
        val again = second.nextStarted()!!
        val cancelled = start(ActivityUnlockPattern::class.java, again)
        // Back on the app's own lock finishes it; handed back, its result makes the entry finish
        // without starting anything, hence the null below.
        cancelled.onBackPressed()
        assertTrue(cancelled.isFinishing)
        deliver(second, again, cancelled)
        assertTrue(second.isFinishing)
        assertEquals(null, second.nextStarted())
    }

    @Test
    fun lockOverAnotherAppWiresItsButtonsAndKeepsBack() {
        UnlockScreen.router.showLockScreen(app, "com.other.app")
        val shown = shadowOf(app).nextStartedActivity
        assertEquals(ActivityUnlockPattern::class.java.name, shown.component!!.className)
        // The lock is started from the application context, where starting an activity needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue(shown.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        val unlock = start(ActivityUnlockPattern::class.java, shown)

        // Over another app, back leaves the lock showing; its settings and close buttons are the
        // ways out.
        unlock.onBackPressed()
        assertFalse(unlock.isFinishing)
        unlock.findViewById<View>(R.id.btn_settings).performClick()
        assertEquals(LockSettingsActivity::class.java.name, unlock.nextStarted()!!.component!!.className)
        unlock.findViewById<View>(R.id.btn_close).performClick()
        assertEquals(ExitActivity::class.java.name, unlock.nextStarted()!!.component!!.className)

        // The lock type is a string preference; "1" makes the router choose the PIN screen.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString(app.getString(R.string.key_lock_type), "1").commit()
        assertEquals(ActivityUnlockPin::class.java, UnlockScreen.router.getUnlockActivity(app))
    }

    @Test
    fun patternHasherEncodesAndParses() {
        val cells = listOf(Cell.of(0, 0), Cell.of(1, 1), Cell.of(2, 2), Cell.of(1, 2))
        assertEquals("AAQIBQ==", PatternHasher.hashPattern(cells))
        // parsePattern undoes hashPattern, so this encoding is reversible, unlike encodePattern's
        // digest below.
        assertEquals(cells, PatternHasher.parsePattern(PatternHasher.hashPattern(cells)))
        // SHA-1 of the cell bytes 0, 1, 2, 5, 8, in Base64.
        val pattern = listOf(Cell.of(0, 0), Cell.of(0, 1), Cell.of(0, 2), Cell.of(1, 2), Cell.of(2, 2))
        assertEquals("/+wecNETsLlsfmyyszRg4kQHqW4=", PatternHasher.encodePattern(pattern))
    }
}
