/*
 * Exposes the lock screens' background colour id, the same id as LockColors.background.
 */
package face

import com.app.bm.stone.peter.fingerprintpasscodeapplock.R

/** Colours of the lock screens. */
object ColorRes {
    val lockBackground = R.color.lock_background
}
