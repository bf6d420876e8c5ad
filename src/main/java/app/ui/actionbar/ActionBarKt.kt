/*
 * Builder extensions that set the dialog title from a resource or text.
 */
package app.ui.actionbar

import androidx.appcompat.app.AlertDialog

fun AlertDialog.Builder.setTitleRes(res: Int) {
    setTitle(res)
}

fun AlertDialog.Builder.setTitleText(text: CharSequence?) {
    setTitle(text)
}
