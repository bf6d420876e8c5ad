/*
 * Suspends until the user answers an AlertDialog and resumes the coroutine with exactly one value.
 */
package dialogs

import androidx.appcompat.app.AlertDialog
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Shows the dialog with an OK and a Cancel button and returns the value of the one clicked;
 * a dialog cancelled or dismissed otherwise gives [cancelValue].
 */
suspend fun <T> AlertDialog.showDialogAndAwait(
    positive: DialogButton<T>,
    negative: DialogButton<T>,
    cancelValue: T
): T = suspendCancellableCoroutine { cont ->
    var answered = false
    // A button click also dismisses the dialog, so answer is reached twice; the flag keeps the
    // first value.
    fun answer(value: T) {
        if (answered) return
        answered = true
        cont.resume(value)
    }
    setButton(positive.which, context.getText(android.R.string.ok)) { _, _ -> answer(positive.value) }
    setButton(negative.which, context.getText(android.R.string.cancel)) { _, _ -> answer(negative.value) }
    // A click is heard before the dismiss that follows it.
    setOnDismissListener { answer(cancelValue) }
    // Cancelling the coroutine closes the dialog; the buttons are set before show so that they
    // appear.
    cont.invokeOnCancellation { dismiss() }
    show()
}
