/*
 * Uses a LockViewFace as the lock view, sends its initialization errors to the abstract
 * onInitError, and restarts that view each time the activity pauses.
 */
package face

import app.lock.screen.LockScreenView
import app.lock.screen.LockViewFace
import kotlin.coroutines.CoroutineContext

abstract class PasscodeLockActivity : BaseLockActivity() {

    override fun createLockView(): LockScreenView {
        val lockScreen = LockViewFace(this)
        lockScreen.onInitErrorListener = { coroutineContext, throwable -> onInitError(coroutineContext, throwable) }
        return lockScreen
    }

    override fun onPause() {
        super.onPause()
        (lockView as? LockViewFace)?.restart()
    }

    abstract fun onInitError(coroutineContext: CoroutineContext, throwable: Throwable)
}
