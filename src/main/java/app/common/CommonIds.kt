/*
 * Exposes the R id of the locker list's RecyclerView.
 */
package app.common

import com.app.bm.stone.peter.fingerprintpasscodeapplock.R

/** View ids of the locker list screen. */
object CommonIds {
    val recyclerView = R.id.recyclerView
}
