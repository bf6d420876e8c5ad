/*
 * Hosts a lock view built by subclasses and turns its outcome into the activity result: an unlock
 * sets RESULT_OK and finishes, and a failed attempt calls the overridable onLockReset hook, which
 * does nothing by default. onCreate must run first, because it creates lockView, which setupLock,
 * the property setters of subclasses and onDestroy all use. setupLock records from the intent
 * which app is guarded, and that value decides whether back is swallowed and whether the activity
 * closes on pause.
 */
package face

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import app.lock.screen.LockScreenView
import app.lock.ui.UnlockScreen
import app.util.AppInfoUtil
import sparrow.peter.applockapplicationlocker.settings.LockSettingsActivity
import sparrow.peter.applockapplicationlocker.ui.ExitActivity

abstract class BaseLockActivity : AppCompatActivity() {
    lateinit var lockView: LockScreenView
        private set

    protected abstract fun createLockView(): LockScreenView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The listener and setContentView both need the view, so it is created before either of
        // them.
        lockView = createLockView()
        lockView.lockViewListener = object : LockScreenView.LockViewListener {
            override fun onUnlocked() {
                finishWithOk()
            }

            override fun onLockFailed() {
                onLockReset()
            }
        }
        setContentView(lockView)
    }

    protected open fun finishWithOk() {
        setResult(RESULT_OK)
        finish()
    }

    protected open fun onLockReset() {
    }

    /**
     * The sounds owned by the lock view are released only when the activity is destroyed, not when
     * it pauses.
     */
    override fun onDestroy() {
        super.onDestroy()
        lockView.releaseSounds()
    }

    /** The app this lock guards; null when this app unlocks itself or a setting is confirmed. */
    private var lockedPackage: String? = null

    /** Reads the intent, shows the guarded app's icon and wires the close and settings buttons. */
    fun setupLock(savedInstanceState: Bundle?) {
        // For example, an intent with ACTION_UNLOCK_MAIN leaves lockedPackage null even if it
        // carries a package extra, so back is not intercepted and the icon falls back to this
        // app's own packageName.
        lockedPackage = if (intent.action == UnlockScreen.ACTION_UNLOCK_MAIN) null
            else intent.getStringExtra(UnlockScreen.EXTRA_PACKAGE_NAME)
        lockView.setIcon(AppInfoUtil.getAppIcon(lockedPackage ?: packageName))
        // Both buttons are optional on the view; when one is absent, its click wiring is skipped.
        lockView.btnClose?.setOnClickListener { ExitActivity.startExitActivity(this) }
        lockView.btnSettings?.setOnClickListener {
            startActivity(Intent(this, LockSettingsActivity::class.java))
        }
    }

    /** Back is swallowed only while the lock guards another app. */
    fun shouldInterceptBack(): Boolean = lockedPackage != null

    /** A lock over another app that is left without an unlock closes; the service shows a new one. */
    fun onLockPause() {
        if (lockedPackage != null && !isFinishing) finish()
    }

    /** Nothing to restore: the lock view keeps its state, and a lock over another app closed on pause. */
    fun onLockResume() {
    }

    /** The subclasses route setContentView here, so this calls AppCompatActivity's own. */
    fun setLockActivityContentView(view: View) {
        super.setContentView(view)
    }
}
