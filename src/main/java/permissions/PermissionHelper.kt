/*
 * Turns a runtime permission request into a suspend call. requestPermission waits until the
 * lifecycle is started, adds a headless PermissionRequestFragment and suspends until the
 * fragment's callback resumes it with a PermissionResult. The fragment launches the system request
 * in onCreate, maps the answer, removes itself and then calls onResult. Cancelling the caller
 * clears onResult, so a late answer resumes nothing.
 */
package permissions

import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts.RequestPermission
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.whenStarted
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import sparrow.peter.applockapplicationlocker.App

object PermissionHelper {
    private const val TAG = "permissions.PermissionRequestFragment"

    fun isGranted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(App.getInstance(), permission) == PackageManager.PERMISSION_GRANTED

    /** Asks for [permission] through a headless fragment added to [fm], once [lifecycle] is started. */
    suspend fun requestPermission(fm: FragmentManager, lifecycle: Lifecycle, permission: String): PermissionResult =
        lifecycle.whenStarted {
            suspendCancellableCoroutine { cont ->
                val fragment = PermissionRequestFragment()
                fragment.permission = permission
                // onResult is set before the add transaction because the fragment's onCreate,
                // where the request starts, runs only once that commit is executed.
                fragment.onResult = { cont.resume(it) }
                fm.beginTransaction().add(fragment, TAG).commit()
                cont.invokeOnCancellation { fragment.onResult = null }
            }
        }
}

/** Requests one permission when created, reports the outcome and removes itself. */
class PermissionRequestFragment : Fragment() {
    internal var permission: String? = null
    internal var onResult: ((PermissionResult) -> Unit)? = null

    /**
     * The launcher is registered in a field initializer because the activity result API needs
     * registration before the fragment is created.
     */
    private val request = registerForActivityResult(RequestPermission()) { granted ->
        val result = when {
            granted -> PermissionResult.Granted
            shouldShowRequestPermissionRationale(permission!!) -> PermissionResult.Denied.Rationale()
            else -> PermissionResult.Denied.Permanent()
        }
        // The fragment removes itself before the caller is resumed, so each request leaves no
        // fragment behind in the manager.
        parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
        onResult?.invoke(result)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fragment restored after recreation has no caller waiting for it.
        if (savedInstanceState == null) {
            request.launch(permission)
        }
    }
}
