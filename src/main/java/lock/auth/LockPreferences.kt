/*
 * Keeps lock settings in one Preferences store. The passcode, salt and algorithm strings default
 * to null. The sound and vibration flags default to true and take their keys from string
 * resources. Those keys are read through App.getInstance() when the object initialises, so first
 * access needs the application instance available.
 */
package lock.auth

import sparrow.peter.applockapplicationlocker.App
import app.prefs.BooleanPref
import app.prefs.Preferences
import app.prefs.StringPref
import com.app.bm.stone.peter.fingerprintpasscodeapplock.R

object LockPreferences : Preferences() {
    private val passcodePref = StringPref(this, "PASSCODE", null)
    private val saltPref = StringPref(this, "PASSWORD_SALT_PREFERENCE_KEY", null)
    private val algorithmPref = StringPref(this, "ALGORITHM", null)
    private val soundPref = BooleanPref(
        this,
        App.getInstance().resources.getString(R.string.pref_key_primary),
        true
    )
    private val vibrationPref = BooleanPref(
        this,
        App.getInstance().resources.getString(R.string.pref_key_secondary),
        true
    )

    var passcode: String?
        get() = passcodePref.get()
        set(v) = passcodePref.set(v)

    var algorithm: String?
        get() = algorithmPref.get()
        set(v) = algorithmPref.set(v)

    var salt: String?
        get() = saltPref.get()
        set(v) = saltPref.set(v)

    val isSoundEnabled get() = soundPref.get()
    val isVibrationEnabled get() = vibrationPref.get()
}
