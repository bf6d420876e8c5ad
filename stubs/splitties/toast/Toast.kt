// Stand-in for Splitties' toast (splitties-toast): the no-receiver toast(@StringRes) that shows a
// short Android Toast through the application context.
package splitties.toast

import android.widget.Toast
import androidx.annotation.StringRes
import sparrow.peter.applockapplicationlocker.App
import toast.makeToastFromResource

fun toast(@StringRes msgResId: Int) = App.getInstance().makeToastFromResource(msgResId, Toast.LENGTH_SHORT).show()
