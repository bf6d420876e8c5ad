/*
 * Face registration screen that records coroutine failures, a missing front camera and
 * registration errors in Crashlytics without rethrowing them; the base class decides when each
 * hook runs.
 */
package sparrow.peter.applockapplicationlocker.lock

import com.google.firebase.crashlytics.FirebaseCrashlytics
import face.BaseSetFaceActivity
import kotlin.coroutines.CoroutineContext

class ActivityRegisterFace : BaseSetFaceActivity() {

    override fun onCoroutineError(coroutineContext: CoroutineContext, throwable: Throwable) {
        FirebaseCrashlytics.getInstance().recordException(throwable)
    }

    override fun onCameraUnavailable() {
        FirebaseCrashlytics.getInstance().recordException(NullPointerException("frontCameraId == null"))
    }

    override fun onRegistrationError(throwable: Throwable) {
        FirebaseCrashlytics.getInstance().recordException(throwable)
    }
}
