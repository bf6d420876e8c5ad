package app.ui.actionbar

import androidx.appcompat.app.d_2

/**
 * The title may be null and is passed on unchanged.
 */
fun d_2.a_2.setTitle(title: CharSequence?) {
    h(title)
}

fun d_2.a_2.setTitleRes(res: Int) {
    g(res)
}
