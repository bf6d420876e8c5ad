/*
 * Extension functions that build a Toast without showing it, choosing the wrapping context by API
 * level.
 */
package toast

import android.content.Context
import android.os.Build
import android.widget.Toast
import androidx.annotation.StringRes

// On API 25 the toast is created with a SafeToastContext.
fun Context.makeToast(
  text: CharSequence,
  duration: Int
): Toast {
  val finalContext = if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) SafeToastContext(this) else this
  return Toast.makeText(finalContext, text, duration)
}

/**
 * Uses getText so styled text from the resource reaches the toast.
 */
fun Context.makeToastFromResource(
  @StringRes stringResId: Int,
  duration: Int
): Toast = makeToast(resources.getText(stringResId), duration)
