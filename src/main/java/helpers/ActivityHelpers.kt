/*
 * Adds activity extensions for feedback mail, sharing the store link and opening the developer's
 * store page, each of which hands an intent to the system. startSafely turns a missing handler
 * into false, which lets showMoreApps fall back from the store app to the web page.
 */
package helpers

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.app.bm.stone.peter.fingerprintpasscodeapplock.R

/** The activity's support fragment manager. */
val FragmentActivity.fm: FragmentManager
    get() = supportFragmentManager

/** Whether the usage-access check applies: usage stats exist from Lollipop on. */
fun Activity.needsUsageAccessCheck(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP

/** Opens a mail app chooser with a message to [email] under [subject]. */
fun Activity.sendFeedback(email: String, subject: String) {
    // ACTION_SENDTO with a mailto URI limits the choice to mail apps, and the address is also put
    // in EXTRA_EMAIL.
    val emailIntent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$email")).apply {
        putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
        putExtra(Intent.EXTRA_SUBJECT, subject)
    }
    startActivity(Intent.createChooser(emailIntent, null))
}

/** Opens a share chooser with this app's store link. */
fun Activity.shareApp() {
    val shareIntent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=$packageName")
    }
    startActivity(Intent.createChooser(shareIntent, null))
}

/** Opens the developer's page in the store app, or in the browser when there is no store app. */
fun Activity.showMoreApps() {
    // The developer name is URI-encoded because it goes inside a query string. The || stops as
    // soon as the market intent starts, so the web URL is tried only when no activity handles the
    // market scheme.
    val developer = Uri.encode(getString(R.string.store_developer_name))
    startSafely(Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:$developer"))) ||
        startSafely(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=$developer")))
}

/** Starts [intent]; false when no activity can handle it. */
fun Activity.startSafely(intent: Intent): Boolean =
    try {
        startActivity(intent)
        true
    } catch (e: ActivityNotFoundException) {
        false
    }
