/*
 * Settings screen where the user picks one of three lock types (pattern, passcode or face), stored
 * in AppPrefs.lockType as "0", "1" or "2". onCreatePreferences binds the three preferences from
 * the XML screen and attaches their click handlers. From onResume to onPause the fragment listens
 * to shared preferences, so a change to the lock-type key moves the "current" marker. The passcode
 * and face handlers run in lifecycleScope coroutines. They launch a registration activity when
 * nothing is enrolled yet and write the lock type only after a RESULT_OK; the face flow first
 * loops until camera permission is granted.
 */
package app.settings

import android.Manifest
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import activityresult.awaitActivityResult
import activityresult.ActivityResultException
import app.security.PasscodeManager
import app.ui.actionbar.setTitleRes
import app.util.AppPrefs
import camera.face.FaceBitmapStore
import com.app.bm.stone.peter.fingerprintpasscodeapplock.R
import dialogs.DialogButton
import dialogs.showDialogAndAwait
import kotlinx.coroutines.launch
import logging.AppLogger
import permissions.PermissionHelper
import permissions.PermissionResult
import permissions.waitForSettingsReturn
import sparrow.peter.applockapplicationlocker.lock.ActivityRegisterFace
import sparrow.peter.applockapplicationlocker.lock.ActivityRegisterPin

class FragmentChooseLockType : PreferenceFragmentCompat(), SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * These three are lateinit and assigned in onCreatePreferences, which runs before onResume, so
     * updateLockTypeSummaries can use them from then on.
     */
    private lateinit var prefChoosePattern: Preference
    private lateinit var prefChoosePasscode: Preference
    private lateinit var prefChooseFaceId: Preference

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        val context = this.context!!
        // Changes to any other key are ignored; only the lock-type key refreshes the markers.
        if (key == context.resources.getString(R.string.key_lock_type)) {
            updateLockTypeSummaries()
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preferences_screen_lock_type, rootKey)

        val context = this.context!!
        val keyChoosePattern = context.resources.getString(R.string.key_choose_pattern)
        prefChoosePattern = findPreference(keyChoosePattern)!!
        prefChoosePattern.setOnPreferenceClickListener { onChoosePatternClick(it) }

        val keyChoosePasscode = context.resources.getString(R.string.key_choose_passcode)
        prefChoosePasscode = findPreference(keyChoosePasscode)!!
        prefChoosePasscode.setOnPreferenceClickListener { onChoosePasscodeClick(it) }

        val keyChooseFaceId = context.resources.getString(R.string.key_choose_face_id)
        prefChooseFaceId = findPreference(keyChooseFaceId)!!
        // Below Lollipop the face preference is disabled and gets no click listener, so lock type
        // "2" cannot be chosen from this screen.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            prefChooseFaceId.isEnabled = false
        } else {
            prefChooseFaceId.setOnPreferenceClickListener { onChooseFaceIdClick(it) }
        }
    }

    override fun onResume() {
        super.onResume()
        // The refresh here catches changes made while the listener was unregistered, for example
        // while a registration activity was in front.
        updateLockTypeSummaries()
        preferenceManager.sharedPreferences!!.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        super.onPause()
        // This unregister pairs with the register in onResume, so no change callbacks reach the
        // fragment while it is paused.
        preferenceManager.sharedPreferences!!.unregisterOnSharedPreferenceChangeListener(this)
    }


    // Marks the preference of the current lock type ("0" pattern, "1" passcode, "2" face)
    private fun updateLockTypeSummaries() {
        // All three summaries are reset first so that only one ends up marked. For example, if
        // lockType is "1", passcode shows the indicator and the other two show a blank space. Any
        // value outside "0" to "2" throws IllegalStateException.
        prefChoosePattern.summary = " "
        prefChoosePasscode.summary = " "
        prefChooseFaceId.summary = " "

        val resources = this.context!!.resources
        val strIndicatorCurrent = resources.getString(R.string.indicator_current)
        when (AppPrefs.lockType) {
            "0" -> prefChoosePattern
            "1" -> prefChoosePasscode
            "2" -> prefChooseFaceId
            else -> throw IllegalStateException("PrefsUtils.lockType = ${AppPrefs.lockType}")
        }.summary = strIndicatorCurrent
    }

    private fun onChoosePatternClick(preference: Preference): Boolean {
        // Pattern needs no enrollment step, so the type is written at once, and returning true
        // marks the click as handled.
        AppPrefs.lockType = "0"
        return true
    }

    private fun onChoosePasscodeClick(preference: Preference): Boolean {
        // launch returns immediately, so the click is reported as handled before the flow
        // finishes. The coroutine is cancelled along with the fragment's lifecycle.
        lifecycleScope.launch {
            try {
                // An existing passcode skips registration. Otherwise any result other than
                // RESULT_OK from ActivityRegisterPin, such as pressing back, leaves the lock type
                // unchanged.
                if (!PasscodeManager.hasPasscode()) {
                    val intent = Intent(requireActivity(), ActivityRegisterPin::class.java)
                    val result = awaitActivityResult(intent)

                    if (result.resultCode != AppCompatActivity.RESULT_OK) {
                        return@launch
                    }
                }

                AppPrefs.lockType = "1"
            } catch (e: ActivityResultException) {
                AppLogger.error(e)
            }
        }

        return true
    }

    private fun onChooseFaceIdClick(preference: Preference): Boolean {
        lifecycleScope.launch {
            try {
                val activity = requireActivity()
                val fragmentManager = parentFragmentManager
                val lifecycle = lifecycle

                //Camera permission
                run {
                    // Runtime permissions exist only from M onward. return@run leaves just this
                    // permission block and goes on to the face enrollment check.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        return@run
                    }

                    val permission = Manifest.permission.CAMERA
                    var countRequestRationale = 0
                    var countRequestPermission = 0
                    while (true) {
                        if (PermissionHelper.isGranted(permission)) {
                            break
                        }

                        // The rationale is shown when the system suggests it. After the first
                        // request (countRequestPermission > 0), it is shown on every later pass as
                        // well.
                        val shouldRequestRationale = (countRequestPermission > 0) || (countRequestRationale != 0) || activity.shouldShowRequestPermissionRationale(permission)
                        if (shouldRequestRationale) {
                            val dialog = AlertDialog.Builder(requireActivity())
                                .apply { setTitleRes(R.string.rationale_camera) }
                                .create()

                            val positive = DialogButton.positive(true)
                            val negative = DialogButton.negative(false)
                            // Declining or dismissing the dialog (cancelValue is false) ends the
                            // whole flow through return@launch without changing the lock type.
                            val isPositive = dialog.showDialogAndAwait(positive, negative, cancelValue = false)
                            if (!isPositive) {
                                return@launch
                            }
                        }

                        // Each request result decides the next pass. Granted leaves the loop, a
                        // Rationale denial loops back to the rationale dialog, and a Permanent
                        // denial offers the system settings.
                        val result = PermissionHelper.requestPermission(fragmentManager, lifecycle, permission)
                        countRequestPermission++

                        //Check
                        when (result) {
                            PermissionResult.Granted -> break
                            is PermissionResult.Denied.Rationale -> {
                                //OK
                            }
                            is PermissionResult.Denied.Permanent -> {
                                val dialog = AlertDialog.Builder(requireActivity())
                                    .apply { setTitleRes(R.string.msg_open_settings) }
                                    .create()

                                val positive = DialogButton.positive(true)
                                val negative = DialogButton.negative(false)
                                val isPositive = dialog.showDialogAndAwait(positive, negative, cancelValue = false)
                                if (!isPositive) {
                                    return@launch
                                }

                                // After the user returns from settings, the loop checks isGranted
                                // again before deciding whether to ask once more.
                                waitForSettingsReturn(activity, lifecycle)
                            }
                        }
                    }
                }

                val context = requireContext()
                // Face bitmaps that are already stored skip enrollment. Otherwise only RESULT_OK
                // from ActivityRegisterFace lets the flow continue.
                if (!FaceBitmapStore.hasFaceBitmaps(context)) {
                    val intent = Intent(requireActivity(), ActivityRegisterFace::class.java)
                    val result = awaitActivityResult(intent)

                    val isOK = result.resultCode == AppCompatActivity.RESULT_OK
                    if (!isOK) {
                        return@launch
                    }
                }

                // Reached only once camera permission is granted (or the device is below M) and
                // face data exists or enrollment succeeded.
                AppPrefs.lockType = "2"
            } catch (e: ActivityResultException) {
                AppLogger.error(e)
            }
        }

        return true
    }
}
