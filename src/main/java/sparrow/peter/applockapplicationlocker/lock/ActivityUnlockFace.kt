/*
 * Face unlock screen that forwards the activity lifecycle to the UnlockScreen hooks. Lock setup
 * runs after creation, pause and resume handling run after the base calls, and back presses go
 * through only when they are not intercepted. Errors during initialisation are recorded in
 * Crashlytics.
 */
package sparrow.peter.applockapplicationlocker.lock

import android.os.Bundle
import android.view.View
import app.lock.ui.UnlockScreen
import com.google.firebase.crashlytics.FirebaseCrashlytics
import face.PasscodeLockActivity
import kotlin.coroutines.CoroutineContext

class ActivityUnlockFace : PasscodeLockActivity(), UnlockScreen {

    override fun onBackPressed() {
        if (!shouldInterceptBack()) {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupLock(savedInstanceState)
    }

    override fun onInitError(coroutineContext: CoroutineContext, throwable: Throwable) {
        FirebaseCrashlytics.getInstance().recordException(throwable)
    }

    override fun onPause() {
        super.onPause()
        onLockPause()
    }

    override fun onResume() {
        super.onResume()
        onLockResume()
    }

    /**
     * Only the View overload is redirected, so the lock wrapper handles content set from a View.
     */
    override fun setContentView(view: View) {
        setLockActivityContentView(view)
    }
}
