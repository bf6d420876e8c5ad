/*
 * Awaits activity results without registering launchers up front: each request registers a fresh
 * launcher under a new registry key, launches the intent, and unregisters that launcher once a
 * result, a destroyed host or a launch failure ends the request. The coroutine entry points wrap
 * launch in a cancellable continuation. launchForResult hands failures to a ResultRequest, which
 * replays a failure that came before its onFail block was set. The launcher is always launched
 * before the destroy observer is added, so a failed launch leaves no observer behind.
 */
package activityresult

import android.content.ActivityNotFoundException
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Starts activities for a result at any time after the host was created: each call registers its
 * own key in the activity's result registry and unregisters it once the result is in.
 */
object ActivityResults {
    /**
     * Counts up across all requests, so keys run activityresult#0, activityresult#1 and so on, and
     * two pending requests never share a registry slot.
     */
    private val nextKey = AtomicInteger()

    suspend fun startForResult(activity: ComponentActivity, intent: Intent): ActivityResult =
        await(activity, intent)

    suspend fun startForResult(fragment: Fragment, intent: Intent): ActivityResult =
        await(fragment.activity, intent)

    private suspend fun await(activity: ComponentActivity?, intent: Intent): ActivityResult =
        suspendCancellableCoroutine { cont ->
            val launcher = launch(activity, intent, { cont.resumeWithException(it) }) { cont.resume(it) }
            // Cancelling drops the registry entry so no result reaches the abandoned caller;
            // launcher is null when launch has already failed the continuation.
            cont.invokeOnCancellation { launcher?.unregister() }
        }

    /** Returns the launcher, or null when [onFail] was already called. */
    internal fun launch(
        activity: ComponentActivity?,
        intent: Intent,
        onFail: (ActivityResultException) -> Unit,
        onResult: (ActivityResult) -> Unit
    ): ActivityResultLauncher<Intent>? {
        // A missing or destroyed host fails at once, before anything is registered.
        if (activity == null || activity.lifecycle.currentState == Lifecycle.State.DESTROYED) {
            onFail(ActivityResultException("No host activity for $intent"))
            return null
        }
        var launcher: ActivityResultLauncher<Intent>? = null
        // A result cannot reach a destroyed host, so its end is reported as a failure.
        val hostObserver = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) {
                launcher?.unregister()
                onFail(ActivityResultException("Host activity destroyed before the result of $intent"))
            }
        }
        // This register overload takes no lifecycle owner, so it works in any host state but
        // leaves unregistering to the caller, which every exit path here does.
        launcher = activity.activityResultRegistry.register(
            "activityresult#${nextKey.getAndIncrement()}",
            StartActivityForResult()
        ) { result ->
            launcher?.unregister()
            activity.lifecycle.removeObserver(hostObserver)
            onResult(result)
        }
        // When no activity matches, launch throws; the slot is freed and the null return tells the
        // caller that onFail already ran.
        try {
            launcher.launch(intent)
        } catch (e: ActivityNotFoundException) {
            launcher.unregister()
            onFail(ActivityResultException(e.message, e))
            return null
        }
        activity.lifecycle.addObserver(hostObserver)
        return launcher
    }
}

/** Starts [intent] from this fragment's activity and suspends until its result comes back. */
suspend fun Fragment.awaitActivityResult(intent: Intent): ActivityResult =
    ActivityResults.startForResult(this, intent)

/** Starts [intent] from [fragment]'s activity; [onResult] gets the result, [ResultRequest.onFail] a failure. */
fun launchForResult(fragment: Fragment, intent: Intent, onResult: (ActivityResult) -> Unit): ResultRequest {
    val request = ResultRequest()
    ActivityResults.launch(fragment.activity, intent, request::fail, onResult)
    return request
}

class ResultRequest internal constructor() {
    private var failure: ActivityResultException? = null
    private var failBlock: ((ActivityResultException) -> Unit)? = null

    internal fun fail(e: ActivityResultException) {
        failure = e
        failBlock?.invoke(e)
    }

    /** [block] gets the failure, also one that happened before this call. */
    fun onFail(block: (ActivityResultException) -> Unit) {
        failBlock = block
        failure?.let(block)
    }
}
