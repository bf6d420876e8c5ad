package app.util

import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import com.app.bm.stone.peter.fingerprintpasscodeapplock.R
import sparrow.peter.applockapplicationlocker.App

/** The app's settings, in the default SharedPreferences that the preference screens write. */
object AppPrefs {
    const val KEY_REMOVE_ADS = "remove_ads"

    private val prefs: SharedPreferences
        get() = PreferenceManager.getDefaultSharedPreferences(App.getInstance())

    private fun key(id: Int) = App.getInstance().getString(id)

    /** "0" pattern, "1" PIN, "2" face. */
    var lockType: String
        get() = prefs.getString(key(R.string.key_lock_type), "0")!!
        set(value) = prefs.edit().putString(key(R.string.key_lock_type), value).apply()

    /** The purchase flag; nothing in the app sets it. */
    val isRemoveAds: Boolean
        get() = prefs.getBoolean(KEY_REMOVE_ADS, false)

    fun isHidePattern(): Boolean = prefs.getBoolean(key(R.string.key_hide_pattern), false)

    fun isLockThisApp(): Boolean = prefs.getBoolean(key(R.string.key_lock_this_app), false)
}
