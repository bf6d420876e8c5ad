/*
 * Uses a PatternLockScreen as the lock view; each property setter stores its value and pushes it
 * into that view, so set them only after onCreate has created lockView.
 */
package face

import app.lock.screen.LockScreenView
import app.lock.screen.PatternLockScreen

abstract class PatternLockActivity : BaseLockActivity() {

    override fun createLockView(): LockScreenView {
        return PatternLockScreen(this)
    }

    protected var stealthMode: Boolean? = null
        set(value) {
            field = value
            (lockView as? PatternLockScreen)?.setStealthModeEnabled(value)
        }

    protected var patternSha1: String? = null
        set(value) {
            field = value
            (lockView as? PatternLockScreen)?.patternSha1 = value
        }
}
