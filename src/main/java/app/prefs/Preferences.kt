/*
 * Reads and writes single values in the app's default SharedPreferences, fetched again on each
 * access. A missing key reads as the given default; set writes asynchronously with apply, and a
 * null value removes the key.
 */
package app.prefs

import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import sparrow.peter.applockapplicationlocker.App

/** Base of a preferences object; its values live in the default SharedPreferences. */
abstract class Preferences {
    fun getPrefs(): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(App.getInstance())
}

class StringPref(private val owner: Preferences, private val key: String, private val default: String?) {
    fun get(): String? = owner.getPrefs().getString(key, default)

    fun set(value: String?) = owner.getPrefs().edit().putString(key, value).apply()
}

class BooleanPref(private val owner: Preferences, private val key: String, private val default: Boolean) {
    fun get(): Boolean = owner.getPrefs().getBoolean(key, default)
}
