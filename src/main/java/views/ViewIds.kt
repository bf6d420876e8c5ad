/*
 * Exposes the native ad card's view id, so ad code needs no R import.
 */
package views

import com.app.bm.stone.peter.fingerprintpasscodeapplock.R

/** View ids of the native ad card. */
object ViewIds {
    val templateView = R.id.templateView
}
