/*
 * Fills the preference screen from the lock settings XML resource, starting at rootKey when one is
 * given and at the root otherwise.
 */
package sparrow.peter.applockapplicationlocker.settings

import android.os.Bundle
import androidx.preference.PreferenceFragmentCompat
import com.app.bm.stone.peter.fingerprintpasscodeapplock.R

class LockSettingsFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preferences_lock_settings, rootKey)
    }
}
