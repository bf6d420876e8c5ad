/*
 * Suspends the caller while the user visits this app's details page in system settings. A
 * lifecycle observer waits for a pause followed by a resume. The observer is added before the
 * settings activity starts and is removed on return or on cancellation.
 */
package permissions

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/** Opens this app's settings page and returns when [lifecycle] is resumed again after leaving. */
suspend fun waitForSettingsReturn(activity: Activity, lifecycle: Lifecycle) {
    suspendCancellableCoroutine<Unit> { cont ->
        var left = false
        val observer = object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                // Adding the observer replays the events up to the current state; those are skipped.
                if (event == Lifecycle.Event.ON_PAUSE) left = true
                // Only a resume that follows a pause counts. For a resumed activity, the replay
                // gives ON_CREATE, ON_START and ON_RESUME with left still false. Opening settings
                // then sends ON_PAUSE, and coming back sends the ON_RESUME that finishes the wait.
                if (event == Lifecycle.Event.ON_RESUME && left) {
                    lifecycle.removeObserver(this)
                    cont.resume(Unit)
                }
            }
        }
        lifecycle.addObserver(observer)
        cont.invokeOnCancellation { lifecycle.removeObserver(observer) }
        activity.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null))
        )
    }
}
