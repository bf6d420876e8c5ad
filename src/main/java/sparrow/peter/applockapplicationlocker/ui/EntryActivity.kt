/*
 * Decides where the app opens by reading the stored "pattern" key once. A missing key sends the
 * user to register a pattern, an enabled app lock sends them to the unlock screen, and otherwise
 * they go straight to MainActivity. The launched screens return their results through the
 * suspending ActivityResults.startForResult call inside lifecycleScope, so each flow reads as
 * straight-line code. A canceled result or an ActivityResultException finishes this activity
 * without opening MainActivity.
 */
package sparrow.peter.applockapplicationlocker.ui

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import activityresult.ActivityResultException
import activityresult.ActivityResults
import logging.AppLogger
import app.lock.ui.UnlockScreen
import app.util.AppPrefs
import kotlinx.coroutines.launch
import sparrow.peter.applockapplicationlocker.database.AppDatabase
import entities.KeyEntity
import sparrow.peter.applockapplicationlocker.lock.ActivityRegisterPattern
import sparrow.peter.applockapplicationlocker.ui.main.MainActivity

class EntryActivity : AppCompatActivity() {

    private lateinit var database: AppDatabase

    companion object {
        /**
         * Handles the first value delivered to the observer. Removing this activity's observers
         * first means later database changes, such as the insert made after registration, do not
         * run processKey again.
         */
        private fun onPatternLoaded(
            liveData: LiveData<*>,
            activity: EntryActivity,
            key: KeyEntity?
        ) {
            liveData.removeObservers(activity)
            activity.processKey(key)
        }
    }

    private fun processKey(key: KeyEntity?) {
        when {
            key == null -> {
                // lifecycleScope cancels the wait for a result if the activity is destroyed.
                lifecycleScope.launch {
                    try {
                        val result = ActivityResults.startForResult(
                            this@EntryActivity,
                            Intent(this@EntryActivity, ActivityRegisterPattern::class.java)
                        )
                        if (result.resultCode == RESULT_OK) {
                            // The registration screen's hash is read from its result extras and
                            // stored under the name "pattern", the same name onCreate looks up on
                            // the next launch.
                            val pattern = result.data?.extras?.getString("pattern_sha1")
                            database.getKeyDao().insert(
                                KeyEntity("pattern", pattern!!)
                            )
                            startMainActivity()
                        } else {
                            finish()
                        }
                    } catch (e: ActivityResultException) {
                        AppLogger.error(e)
                        finish()
                    }
                }
            }
            // A key exists here. If the app-lock preference is on, the router picks the unlock
            // activity, which is launched with ACTION_UNLOCK_MAIN, and only RESULT_OK goes on to
            // MainActivity.
            AppPrefs.isLockThisApp() -> {
                lifecycleScope.launch {
                    try {
                        val unlockClass = UnlockScreen.router.getUnlockActivity(this@EntryActivity)
                        val intent = Intent(UnlockScreen.ACTION_UNLOCK_MAIN, null, this@EntryActivity, unlockClass)
                        val result = ActivityResults.startForResult(this@EntryActivity, intent)
                        if (result.resultCode == RESULT_OK) {
                            startMainActivity()
                        } else {
                            finish()
                        }
                    } catch (e: ActivityResultException) {
                        AppLogger.error(e)
                        finish()
                    }
                }
            }
            else -> startMainActivity()
        }
    }

    private fun startMainActivity() {
        startActivity(Intent(this, MainActivity::class.java))
        // Finishing after the start keeps this routing screen off the back stack, so Back from
        // MainActivity does not return here.
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        database = AppDatabase.getDatabase(application)

        database.getKeyDao().getKey("pattern").let { liveData ->
            liveData.observe(
                this@EntryActivity,
                Observer { key -> onPatternLoaded(liveData, this@EntryActivity, key) }
            )
        }
    }

}
