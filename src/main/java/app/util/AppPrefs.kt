/*
 * Gives typed access to the lock settings; most keys come from string resources, so they match the
 * keys the preference screens use. Each read fetches the prefs and resolves the key again, so a
 * change made elsewhere shows on the next read. An unset lock type reads as "0", the pattern.
 */
package app.util

import app.prefs.Preferences
import com.app.bm.stone.peter.fingerprintpasscodeapplock.R
import sparrow.peter.applockapplicationlocker.App

/** The app's settings, in the default SharedPreferences that the preference screens write. */
object AppPrefs : Preferences() {
    private const val KEY_REMOVE_ADS = "remove_ads"

    private fun key(id: Int) = App.getInstance().getString(id)

    /** "0" pattern, "1" PIN, "2" face. */
    var lockType: String
        get() = getPrefs().getString(key(R.string.key_lock_type), "0")!!
        set(value) = getPrefs().edit().putString(key(R.string.key_lock_type), value).apply()

    /** The purchase flag; nothing in the app sets it. */
    val isRemoveAds: Boolean
        get() = getPrefs().getBoolean(KEY_REMOVE_ADS, false)

    fun isHidePattern(): Boolean = getPrefs().getBoolean(key(R.string.key_hide_pattern), false)

    fun isLockThisApp(): Boolean = getPrefs().getBoolean(key(R.string.key_lock_this_app), false)
}
