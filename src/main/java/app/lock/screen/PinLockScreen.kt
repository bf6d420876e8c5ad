/*
 * PIN lock screen that also accepts a fingerprint. On attach it makes itself the PinView listener,
 * shows the Confirm stage and starts fingerprint listening. Entered PINs are checked by
 * PasscodeManager only in the Confirm stage. A wrong PIN runs the base failure path and switches
 * to PinWrong, which returns to Confirm after three seconds. Fingerprint results reach the same
 * base success and failure paths. Listening restarts whenever aggregated visibility changes and
 * stops on detach.
 */
package app.lock.screen

import android.content.Context
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Toast
import app.security.PasscodeManager
import com.android.library.lockscreens.views.PinView
import face.LayoutRes
import face.LockViewIds
import face.StringRes
import lock.auth.FingerprintAuthHandler
import toast.makeToastFromResource
import java.lang.ref.WeakReference

open class PinLockScreen @JvmOverloads constructor(
    ctx: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : LockScreenView(ctx, attrs, defStyle),
    PinView.PinListener,
    FingerprintAuthHandler.FingerprintListener
{

    init {
        val inflater = LayoutInflater.from(ctx)
        inflater.inflate(LayoutRes.pinLayout, this, true)
    }

    override val btnClose: ImageButton
        get() = findViewById(LockViewIds.btnClose)
    override val btnSettings: ImageButton
        get() = findViewById(LockViewIds.btnSettings)
    override val iconImageView: ImageView
        get() = findViewById(LockViewIds.iconImageView)

    // Each stage carries the string resource shown as the PinView title.
    private enum class PinStage(val titleResId: Int) {
        Confirm(StringRes.pinConfirm),
        PinWrong(StringRes.pinWrong)
    }

    // Null until setupPinView or onFirstInput sets it. onConfirm ignores input in any stage other
    // than Confirm.
    private var stage: PinStage? = null
    private var fingerprintHelper: FingerprintAuthHandler? = null
    // Returns to Confirm only if the stage is still PinWrong when the delayed call arrives.
    private val resetAction: () -> Unit = {
        if (stage == PinStage.PinWrong) {
            showStage(PinStage.Confirm)
        }
    }

    override fun onRetry() {}

    override fun onSuccess() {
        onUnlockSuccess()
    }
    override fun onFailure() {
        // A failed fingerprint shows a short toast, then counts as a failed unlock with sound and
        // vibration.
        context.makeToastFromResource(StringRes.fingerprintNotRecognized, Toast.LENGTH_SHORT).show()
        onUnlockFailure()
    }
    // Sets the title directly rather than through showStage, so the digit just typed is not
    // cleared.
    override fun onFirstInput() {
        stage = PinStage.Confirm
        val pinView: PinView = findViewById(LockViewIds.pinView)
        val title = context.resources.getString(PinStage.Confirm.titleResId)
        pinView.titleString = title
    }
    override fun onConfirm() {
        if (stage == PinStage.Confirm) {
            val pinView: PinView = findViewById(LockViewIds.pinView)
            if (PasscodeManager.verifyPasscode(pinView.currentPin)) {
                onUnlockSuccess()
            } else {
                onUnlockFailure()
                showStage(PinStage.PinWrong)
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        setupPinView()
        setupFingerprint()
    }
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        fingerprintHelper?.stopListening()
    }
    // Each visibility change goes through setupFingerprint, which replaces the fingerprint
    // handler.
    override fun onVisibilityAggregated(isVisible: Boolean) {
        super.onVisibilityAggregated(isVisible)
        setupFingerprint()
    }

    private fun setupPinView() {
        val pinView: PinView = findViewById(LockViewIds.pinView)
        pinView.setTitleVisible(true)
        pinView.listener = this
        showStage(PinStage.Confirm)
    }

    // Starts fingerprint listening when possible, otherwise hides the fingerprint icon
    private fun setupFingerprint() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // If no fingerprint service is returned, the method exits and the icon keeps its
            // current visibility.
            val fpManager = context.getSystemService(Context.FINGERPRINT_SERVICE) as FingerprintManager? ?: return
            val fpIcon = findViewById<ImageView>(LockViewIds.fingerprintIcon)
            // The listening handler of an earlier call is stopped before it is replaced.
            fingerprintHelper?.stopListening()
            fingerprintHelper = FingerprintAuthHandler(fpManager, WeakReference(fpIcon), this)
            try {
                // The icon is hidden when hardware is missing, the handler reports unavailable, or
                // these checks throw a SecurityException or NullPointerException.
                if (fpManager.isHardwareDetected && fingerprintHelper!!.isAvailable()) {
                    fingerprintHelper!!.startListening()
                } else fpIcon.visibility = View.GONE
            } catch (e: SecurityException) {
                fpIcon.visibility = View.GONE
            } catch (e: NullPointerException) {
                fpIcon.visibility = View.GONE
            }
        } else {
            findViewById<ImageView>(LockViewIds.fingerprintIcon).visibility = View.GONE
        }
    }

    // Every stage change clears the digits entered so far.
    private fun showStage(stage: PinStage) {
        this.stage = stage
        val pinView: PinView = findViewById(LockViewIds.pinView)
        pinView.clearPin()

        val title = context.resources.getString(stage.titleResId)
        pinView.showTitle(title)

        if (stage == PinStage.PinWrong) {
            // The PinWrong title stays for 3000 milliseconds before resetAction runs.
            pinView.postDelayed(resetAction, 3_000)
        }
    }
}
