/*
 * PIN unlock screen that forwards lifecycle events to the UnlockScreen hooks. Lock setup runs
 * after creation, pause and resume handling run after the base calls, and back presses go through
 * only when shouldInterceptBack returns false.
 */
package sparrow.peter.applockapplicationlocker.lock

import android.os.Bundle
import android.view.View
import app.lock.ui.UnlockScreen
import com.android.library.lockscreens.BaseUnlockPinActivity

class ActivityUnlockPin() : BaseUnlockPinActivity(), UnlockScreen {

    override fun onBackPressed() {
        if (!shouldInterceptBack()) {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupLock(savedInstanceState)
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
     * The View content goes through the lock activity's wrapper rather than straight to the
     * window.
     */
    override fun setContentView(view: View) {
        setLockActivityContentView(view)
    }
}
