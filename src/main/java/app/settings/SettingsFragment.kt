/*
 * Builds the app-lock settings screen from a preference XML and sends each tapped preference to
 * its own handler. Changing the pattern, changing the PIN and registering a face all begin by
 * running ActivityUnlockPattern, and they continue only when it returns RESULT_OK. These flows run
 * as coroutines on lifecycleScope, so each launched activity's result is awaited in order. The
 * database handle is set in onCreatePreferences and is later used by the pattern flow to store the
 * new pattern hash.
 */
package app.settings

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import entities.KeyEntity
import dialogs.DialogButton
import dialogs.showDialogAndAwait
import helpers.sendFeedback
import logging.AppLogger
import permissions.PermissionHelper
import permissions.PermissionResult
import permissions.waitForSettingsReturn
import activityresult.ActivityResultException
import activityresult.launchForResult
import activityresult.ActivityResults.startForResult
import app.ui.actionbar.setTitleRes
import app.ui.dialogs.AboutDialog
import app.util.AppPrefs
import kotlinx.coroutines.launch
import sparrow.peter.applockapplicationlocker.database.AppDatabase
import sparrow.peter.applockapplicationlocker.lock.ActivityRegisterFace
import sparrow.peter.applockapplicationlocker.lock.ActivityRegisterPattern
import sparrow.peter.applockapplicationlocker.lock.ActivityRegisterPin
import sparrow.peter.applockapplicationlocker.lock.ActivityUnlockPattern
import sparrow.peter.applockapplicationlocker.settings.SettingsActivity
import sparrow.peter.applockapplicationlocker.utils.ads.AdLoader
import com.app.bm.stone.peter.fingerprintpasscodeapplock.R

class SettingsFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // The XML must be inflated before any lazy preference below is read, because
        // findPreference would return null and the !! would throw.
        setPreferencesFromResource(R.xml.preferences, rootKey)

        db = AppDatabase.getDatabase(requireActivity().application)
        // Preloads the interstitial under the same ad string that onRegisterFaceClick later passes
        // to showInterstitialAd.
        AdLoader.loadInterstitial(settingsActivity.application,getString(R.string.interstitial_settings_registerface))

        // Both !! operators throw if the fragment is detached or the lock-type key is missing from
        // the XML.
        val lockType = findPreference<Preference>(context!!.resources.getString(R.string.key_lock_type))!!
        lockType.setOnPreferenceClickListener { onLockTypeClick(it) }

        patternPreference.setOnPreferenceClickListener { onPatternClick(it) }
        pinPreference.setOnPreferenceClickListener { onPinClick(it) }
        feedbackPreference.setOnPreferenceClickListener { onFeedbackClick(it) }
        aboutPreference.setOnPreferenceClickListener { onAboutClick(it) }
        // Below API 21, no click listener is set for the face preference, so tapping it runs none
        // of this fragment's code.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            faceRegisterPreference.setOnPreferenceClickListener { onRegisterFaceClick(it) }
        }
    }

    private lateinit var db: AppDatabase

    /**
     * Each lookup runs on first access, which happens in onCreatePreferences after the XML has
     * been inflated.
     */
    private val patternPreference by lazy { findPreference<Preference>(getString(R.string.key_set_pattern))!! }
    private val pinPreference by lazy { findPreference<Preference>(getString(R.string.key_set_pin))!! }
    private val faceRegisterPreference by lazy { findPreference<Preference>(getString(R.string.key_register_face))!! }
    private val feedbackPreference by lazy { findPreference<Preference>(getString(R.string.key_feedback))!! }
    private val aboutPreference by lazy { findPreference<Preference>(getString(R.string.key_about))!! }

    /**
     * The cast throws ClassCastException if this fragment is hosted by any activity other than
     * SettingsActivity.
     */
    private val settingsActivity get() = requireActivity() as SettingsActivity

    /**
     * Returning true tells the preference framework that the click has been handled.
     */
    private fun onLockTypeClick(preference: Preference): Boolean {
        settingsActivity.showFragment(FragmentChooseLockType(), null)
        return true
    }

    private fun onPatternClick(preference: Preference): Boolean {
        choosePattern()
        return true
    }

    private fun onPinClick(preference: Preference): Boolean {
        choosePin()
        return true
    }

    /**
     * Both startForResult calls suspend until their activity finishes. The hash is stored only
     * when the unlock and the new pattern both return RESULT_OK.
     */
    private fun choosePattern() = lifecycleScope.launch {
        try {
            val unlockResult = startForResult(
                this@SettingsFragment,
                Intent(requireActivity(), ActivityUnlockPattern::class.java)
            )
            if (unlockResult.resultCode == Activity.RESULT_OK) {
                val resultNew = startForResult(
                    this@SettingsFragment,
                    Intent(requireActivity(), ActivityRegisterPattern::class.java)
                )
                if (resultNew.resultCode == Activity.RESULT_OK) {
                    resultNew.data?.extras?.getString("pattern_sha1")!!.let {
                        // The stored entity pairs the type string "pattern" with the hash read
                        // from the "pattern_sha1" extra.
                        db.getKeyDao().insert(KeyEntity("pattern", it))
                    }
                }
            }
        } catch (e: ActivityResultException) {
            // A launch failure ends the flow after logging, and nothing is written to the
            // database.
            AppLogger.error(e)
        }
    }

    private fun choosePin() = lifecycleScope.launch {
        try {
            val unlockResult = startForResult(
                this@SettingsFragment,
                Intent(requireActivity(), ActivityUnlockPattern::class.java)
            )
            if (unlockResult.resultCode == Activity.RESULT_OK) {
                // The PIN screen is started without awaiting a result, so this fragment stores
                // nothing for the PIN.
                startActivity(Intent(requireActivity(), ActivityRegisterPin::class.java))
            }
        } catch (e: ActivityResultException) {
            AppLogger.error(e)
        }
    }

    private fun onFeedbackClick(preference: Preference): Boolean {
        requireActivity().sendFeedback(getString(R.string.email), getString(R.string.sum_send_feedback))
        return true
    }

    private fun onAboutClick(preference: Preference): Boolean {
        AboutDialog.show(settingsActivity, R.style.PauseDialog)
        return true
    }

    /**
     * Both branches reach registerFace. Without ad removal, the interstitial is requested first
     * and registration starts straight after that call.
     */
    private fun onRegisterFaceClick(preference: Preference): Boolean {
        if (AppPrefs.isRemoveAds) {
            registerFace()
        } else {
            AdLoader.showInterstitialAd(settingsActivity, getString(R.string.interstitial_settings_registerface))
            registerFace()
        }
        return true
    }

    private fun registerFace() {
        lifecycleScope.launch {
            // The activity, fragment manager and lifecycle are captured once, before the loop
            // begins suspending on dialogs and permission requests.
            val activity = requireActivity()
            val fragmentManager = parentFragmentManager
            val lifecycle = lifecycle
            // Runtime camera permission is needed only from API 23. On older versions the flow
            // goes straight to the unlock step.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val permission = Manifest.permission.CAMERA
                var attemptCount = 0
                // Ask for the camera permission until it is granted, showing the rationale when needed
                while (true) {
                    val isGranted = PermissionHelper.isGranted(permission)
                    if (isGranted) break
                    // attemptCount makes the rationale appear on every retry. For example, on the
                    // first pass attemptCount is 0 and no rationale is due, so the request is made
                    // directly; a plain denial raises attemptCount to 1, and the next pass shows
                    // the rationale.
                    if (attemptCount > 0 || activity.shouldShowRequestPermissionRationale(permission)) {
                        val confirmed = AlertDialog.Builder(requireActivity()).apply { setTitleRes(R.string.rationale_camera) }.create()
                            .showDialogAndAwait(
                            DialogButton.positive(true),
                            DialogButton.negative(false),
                            cancelValue = false
                        )
                        // Choosing negative or cancelling the dialog (cancelValue false) ends the
                        // whole coroutine, so no face registration happens.
                        if (!confirmed) return@launch
                    }
                    val result = PermissionHelper.requestPermission(
                        fragmentManager,
                        lifecycle,
                        permission
                    )
                    attemptCount++
                    if (result == PermissionResult.Granted) {
                        break
                    } else if (result is PermissionResult.Denied.Permanent) {
                        val userAction = AlertDialog.Builder(requireActivity()).apply { setTitleRes(R.string.msg_open_settings) }.create()
                            .showDialogAndAwait(
                            DialogButton.positive(true),
                            DialogButton.negative(false),
                            cancelValue = false
                        )
                        if (!userAction) return@launch
                        waitForSettingsReturn(activity, lifecycle)
                    }
                }
            }

            // Once the permission step is done, the pattern must be unlocked again. Only RESULT_OK
            // opens the face registration screen.
            val intent = Intent(requireActivity(), ActivityUnlockPattern::class.java)
            launchForResult(this@SettingsFragment, intent) { result ->
                if (result.resultCode == Activity.RESULT_OK) {
                    startActivity(Intent(requireActivity(), ActivityRegisterFace::class.java))
                }
            }.onFail {}
        }
    }
}
