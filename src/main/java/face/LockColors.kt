/*
 * Holds the setup screens' background colour, the same resource id as ColorRes.lockBackground.
 */
package face

import com.app.bm.stone.peter.fingerprintpasscodeapplock.R

/** Colours of the lock setup screens. */
object LockColors {
    val background = R.color.lock_background
}
