/*
 * Gives BaseLockActivity a PinLockScreen built on this activity as its lock view.
 */
package com.android.library.lockscreens

import app.lock.screen.LockScreenView
import app.lock.screen.PinLockScreen
import face.BaseLockActivity

open class BaseUnlockPinActivity : BaseLockActivity() {

  override fun createLockView(): LockScreenView {
    return PinLockScreen(this)
  }
}
