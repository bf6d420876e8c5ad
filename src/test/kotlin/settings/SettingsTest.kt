/*
 * Drives SettingsActivity through its preference screens the way a user taps them. Screens started
 * for a result are never run unless a test builds them, so their results are fed back by hand, and
 * camera permission requests are answered by hand too. click finds a preference on the fragment
 * tagged with its class name and performs a click. answer pops the next for-result intent, checks
 * its class and returns a result code. answerCamera replies to the last permission request, and
 * dialog presses a button on the latest AlertDialog. Outcomes are read from AppPrefs.lockType, the
 * chosen type's summary and the key table.
 */
package settings

import android.Manifest.permission.CAMERA
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.security.PasscodeManager
import app.settings.FragmentChooseLockType
import app.settings.SettingsFragment
import app.ui.dialogs.AboutDialog
import app.util.AppPrefs
import com.android.library.lockscreens.views.PatternView
import com.app.bm.stone.peter.fingerprintpasscodeapplock.R
import face.LockViewIds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import sparrow.peter.applockapplicationlocker.App
import sparrow.peter.applockapplicationlocker.database.AppDatabase
import sparrow.peter.applockapplicationlocker.lock.ActivityRegisterFace
import sparrow.peter.applockapplicationlocker.lock.ActivityRegisterPattern
import sparrow.peter.applockapplicationlocker.lock.ActivityRegisterPin
import sparrow.peter.applockapplicationlocker.lock.ActivityUnlockPattern
import sparrow.peter.applockapplicationlocker.settings.SettingsActivity
import testing.draw
import testing.patternKey
import testing.resetDatabase
import testing.settle
import testing.storePattern

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * The controller is kept, not just the activity, so a test can pause and resume the activity
     * as the system would.
     */
    private lateinit var controller: ActivityController<SettingsActivity>
    /**
     * A getter, so it always yields the controller's current activity.
     */
    private val activity get() = controller.get()
    /**
     * The pattern already on record when a test changes it: the whole top row, then one cell down
     * in the right column.
     */
    private val old = arrayOf(0 to 0, 0 to 1, 0 to 2, 1 to 2)

    @Before
    fun setUp() {
        resetDatabase()
        // setup() takes the activity to resumed and visible, so its preference fragments exist
        // before any lookup.
        controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        settle()
    }

    /**
     * The !! fails the test at once if the key string names no preference on that screen.
     */
    private fun pref(screen: Class<out PreferenceFragmentCompat>, key: Int): Preference =
        (activity.supportFragmentManager.findFragmentByTag(screen.name) as PreferenceFragmentCompat)
            .findPreference(activity.getString(key))!!

    /**
     * settle after the click lets any dialog, fragment change or started activity happen before
     * the next step.
     */
    private fun click(key: Int, screen: Class<out PreferenceFragmentCompat> = SettingsFragment::class.java) {
        pref(screen, key).performClick()
        settle()
    }

    /**
     * The lock-type choices sit on their own screen, which a test opens first by clicking
     * key_lock_type.
     */
    private fun chooseType(key: Int) = click(key, FragmentChooseLockType::class.java)

    /** Checks that [type] was started for a result and answers it with [code]. */
    private fun answer(type: Class<*>, code: Int) {
        // nextStartedActivityForResult removes the oldest request, so two answer calls check two
        // successive screens in the order they were started.
        val intent = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(type.name, intent.component!!.className)
        // receiveResult finds the pending request matching this intent and delivers the code with
        // no data.
        shadowOf(activity).receiveResult(intent, code, null)
        settle()
    }

    /** Answers the camera request that PermissionHelper's fragment made, as the system would. */
    private fun answerCamera(granted: Boolean) {
        // The assert fails if anything but the camera permission alone was requested.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(CAMERA), request.requestedPermissions.toList())
        // The grant is made on the application before the callback, so a later permission check
        // sees it, and a denial leaves the permission unset.
        if (granted) shadowOf(App.getInstance()).grantPermissions(CAMERA)
        val result = if (granted) PERMISSION_GRANTED else PERMISSION_DENIED
        // The request's own code and permission array are passed back, so the callback can match
        // them to the pending request.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
        settle()
    }

    /** Clicks [button] of the dialog on screen, after checking its title. */
    private fun dialog(title: Int, button: Int) {
        // The cast fails the test if the latest dialog is not an AlertDialog.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // The title is searched among all texts of the dialog window rather than read from one
        // view.
        assertTrue(activity.getString(title) in texts(dialog.window!!.decorView))
        dialog.getButton(button).performClick()
        settle()
    }

    /**
     * Unlike StartApp.texts, this one ignores visibility and keeps blank texts, since only whether
     * a string is present matters here.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** The classes of the activities started and not yet looked at. */
    private fun started() = generateSequence { shadowOf(activity).nextStartedActivity }.map { it.component?.className }.toList()

    /**
     * Room's LiveData loads only while observed, so an empty observer is attached and settle lets
     * the query deliver. The result is null when no pattern row exists.
     */
    private fun storedPattern(): String? {
        val key = AppDatabase.getDatabase(App.getInstance()).getKeyDao().getKey("pattern")
        key.observeForever {}
        settle()
        return key.value?.value
    }

    /**
     * A switch is confirmed twice: by the stored lockType and by the current-type summary on that
     * type's row. In these tests "0" goes with pattern, "1" with passcode and "2" with face.
     */
    private fun assertType(type: String, key: Int) {
        assertEquals(type, AppPrefs.lockType)
        assertEquals(activity.getString(R.string.indicator_current), pref(FragmentChooseLockType::class.java, key).summary)
    }

    @Test
    fun changePatternConfirmsOldThenStoresNewDrawnTwice() {
        // Changing the pattern first asks for the old one on the unlock screen.
        storePattern(*old)
        click(R.string.key_set_pattern)
        answer(ActivityUnlockPattern::class.java, RESULT_OK)
        // Unlike in answer, the register screen really runs here, so the key it produces is the
        // one sent back.
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        val register = Robolectric.buildActivity(ActivityRegisterPattern::class.java, started).setup().get()
        val cells = arrayOf(2 to 0, 2 to 1, 2 to 2, 1 to 2, 1 to 1)
        // Drawn twice, as an entry and its confirmation: the bottom row left to right, up the
        // right column, then into the centre.
        repeat(2) { register.findViewById<PatternView>(LockViewIds.patternView)!!.draw(*cells) }
        // The register screen's own result code and data are handed back, so SettingsActivity
        // stores exactly what that screen returned.
        shadowOf(activity).receiveResult(started, shadowOf(register).resultCode, shadowOf(register).resultIntent)
        settle()
        // patternKey encodes the same cells the way registration does, so equality proves the new
        // pattern replaced the old one.
        assertEquals(patternKey(*cells), storedPattern())
    }

    @Test
    fun changePatternCancelledStoresNothing() {
        storePattern(*old)
        click(R.string.key_set_pattern)
        // A cancelled confirmation must not go on to registration.
        answer(ActivityUnlockPattern::class.java, RESULT_CANCELED)
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        click(R.string.key_set_pattern)
        answer(ActivityUnlockPattern::class.java, RESULT_OK)
        // Cancelling registration after a confirmed old pattern leaves the old key stored.
        answer(ActivityRegisterPattern::class.java, RESULT_CANCELED)
        assertEquals(patternKey(*old), storedPattern())
    }

    @Test
    fun passcodeRegistersPinFirstAndSwitchesOnlyOnSuccess() {
        click(R.string.key_lock_type)
        chooseType(R.string.key_choose_passcode)
        // With no PIN stored, choosing passcode first starts PIN registration, and cancelling it
        // keeps pattern.
        answer(ActivityRegisterPin::class.java, RESULT_CANCELED)
        assertType("0", R.string.key_choose_pattern)
        chooseType(R.string.key_choose_passcode)
        answer(ActivityRegisterPin::class.java, RESULT_OK)
        assertType("1", R.string.key_choose_passcode)
        // Returning to pattern takes effect without any screen being answered.
        chooseType(R.string.key_choose_pattern)
        assertType("0", R.string.key_choose_pattern)
        // With a stored PIN it switches at once.
        PasscodeManager.savePasscode("1234")
        chooseType(R.string.key_choose_passcode)
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        assertType("1", R.string.key_choose_passcode)
    }

    @Test
    fun faceGrantedRegistersFaceAndSwitchesOnlyOnSuccess() {
        click(R.string.key_lock_type)
        chooseType(R.string.key_choose_face_id)
        // With the camera granted, face registration starts, and cancelling it keeps pattern.
        answerCamera(granted = true)
        answer(ActivityRegisterFace::class.java, RESULT_CANCELED)
        assertType("0", R.string.key_choose_pattern)
        // The permission is already granted this time, so registration starts with no request to
        // answer.
        chooseType(R.string.key_choose_face_id)
        answer(ActivityRegisterFace::class.java, RESULT_OK)
        assertType("2", R.string.key_choose_face_id)
    }

    @Test
    fun faceRefusedAtRationaleKeepsType() {
        // With rationale flagged, choosing face first shows the rationale dialog. After a denial
        // it shows again, and its negative button gives up.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(CAMERA, true)
        click(R.string.key_lock_type)
        chooseType(R.string.key_choose_face_id)
        dialog(R.string.rationale_camera, BUTTON_POSITIVE)
        answerCamera(granted = false)
        dialog(R.string.rationale_camera, BUTTON_NEGATIVE)
        // started() empties the whole queue, so face registration was not started at any point.
        assertTrue(ActivityRegisterFace::class.java.name !in started())
        assertType("0", R.string.key_choose_pattern)
    }

    @Test
    fun facePermanentlyDeniedOffersSettingsAndWaitsForReturn() {
        click(R.string.key_lock_type)
        chooseType(R.string.key_choose_face_id)
        // A denial while no rationale is due leads to the dialog that offers system settings.
        answerCamera(granted = false)
        dialog(R.string.msg_open_settings, BUTTON_POSITIVE)
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // The app details screen is opened for this package through a package: URI.
        assertEquals("package:" + activity.packageName, settings.dataString)
        assertTrue(ActivityRegisterFace::class.java.name !in started())
        // The user grants the permission in system settings, and pausing then resuming the
        // activity, as on return, makes it check again and start face registration.
        shadowOf(App.getInstance()).grantPermissions(CAMERA)
        controller.pause().resume()
        settle()
        answer(ActivityRegisterFace::class.java, RESULT_OK)
        assertType("2", R.string.key_choose_face_id)
    }

    @Test
    fun feedbackStartsMail() {
        click(R.string.key_feedback)
        // The mail intent is wrapped in a chooser, so the real one is read from EXTRA_INTENT.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        // The data is just mailto: followed by the address resource, with no subject or body in
        // the URI.
        assertEquals("mailto:" + activity.getString(R.string.email), mail.dataString)
    }

    @Test
    fun aboutShowsDialog() {
        click(R.string.key_about)
        val dialog = ShadowDialog.getLatestDialog()
        // The dialog must be the app's AboutDialog class, not a generic dialog.
        assertTrue(dialog is AboutDialog && dialog.isShowing)
        val shown = texts(dialog.window!!.decorView)
        assertTrue(activity.getString(R.string.copy_right) in shown && "Version 5.11" in shown)
    }
}
