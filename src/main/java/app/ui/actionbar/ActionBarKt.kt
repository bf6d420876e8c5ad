package app.ui.actionbar

import androidx.appcompat.app.AlertDialog

/**
 * The title may be null and is passed on unchanged.
 */
fun AlertDialog.Builder.setTitle(title: CharSequence?) {
    setTitle(title)
}

fun AlertDialog.Builder.setTitleRes(res: Int) {
    setTitle(res)
}

fun AlertDialog.Builder.setTitleText(text: CharSequence?) {
    setTitle(text)
}
