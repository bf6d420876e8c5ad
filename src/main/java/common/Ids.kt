/*
 * Exposes the R ids of a list row's four views under short names.
 */
package common

import com.app.bm.stone.peter.fingerprintpasscodeapplock.R

/** View ids of a row of the locker list. */
object Ids {
    val iconId = R.id.iconId
    val titleId = R.id.titleId
    val descriptionId = R.id.descriptionId
    val lockIconId = R.id.lockIconId
}
