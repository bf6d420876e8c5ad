/*
 * Pairs a dialog button slot with its result; the private constructor means only the positive and
 * negative factories can create one.
 */
package dialogs

import android.content.DialogInterface

/** A dialog button ([which] is `DialogInterface.BUTTON_*`) and the value a click on it gives. */
class DialogButton<T> private constructor(val which: Int, val value: T) {
    companion object {
        fun <T> positive(value: T) = DialogButton(DialogInterface.BUTTON_POSITIVE, value)
        fun <T> negative(value: T) = DialogButton(DialogInterface.BUTTON_NEGATIVE, value)
    }
}
