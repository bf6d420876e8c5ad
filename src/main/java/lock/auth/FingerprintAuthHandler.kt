/*
 * Runs fingerprint authentication on API 23 and later, shows its progress on an icon that is held
 * only weakly, and reports outcomes to an optional listener. startListening checks for hardware
 * and enrolled fingerprints and builds an AES/CBC cipher from a keystore key that requires user
 * authentication. It then starts FingerprintManager with that cipher as the crypto object.
 * stopListening cancels through the stored CancellationSignal. The cancelled flag separates errors
 * caused by stopListening from real ones, and only real errors schedule onRetry. The callbacks
 * change the icon first and call the listener after a delay, so the user sees the new state.
 */
package lock.auth

import android.annotation.TargetApi
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.os.CancellationSignal
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.widget.ImageView
import android.widget.Toast
import sparrow.peter.applockapplicationlocker.App
import com.app.bm.stone.peter.fingerprintpasscodeapplock.R
import toast.makeToast
import java.io.IOException
import java.lang.ref.WeakReference
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.ProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey

@TargetApi(Build.VERSION_CODES.M)
internal class FingerprintAuthHandler(
    private val mFingerprintManager: FingerprintManager,
    private val iconRef: WeakReference<ImageView>,
    private val listener: FingerprintListener?
) : FingerprintManager.AuthenticationCallback() {

    /**
     * The signal is null while not listening, which makes stopListening a no-op.
     */
    private var cancellationSignal: CancellationSignal? = null
    private lateinit var cipher: Cipher
    private lateinit var keyStore: KeyStore
    /**
     * This is set just before cancel, so the error that the cancel produces does not schedule a
     * retry.
     */
    private var cancelled = false
    private val errorDelayMillis = 1600L
    /**
     * This is null once the ImageView has been collected. Every icon change and every listener
     * call posted on the view is then skipped.
     */
    private val iconView get() = iconRef.get()
    private val successDelayMillis = 400L

    private val keyName = "secret key"
    // A single Runnable instance so that removeCallbacks can cancel the pending reset
    private val retryCallback = Runnable { iconView?.setImageResource(R.drawable.ic_fp_icon) }
    /**
     * Generates an AES key under keyName on every call. A missing algorithm or provider is
     * rethrown unchecked. Invalid parameters or an illegal state are only printed, so initCipher
     * goes on to read whatever key the store holds.
     */
    private fun createKey() {
        try {
            val keyGenerator = KeyGenerator
                .getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            keyGenerator.init(
                KeyGenParameterSpec.Builder(keyName, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build()
            )
            keyGenerator.generateKey()
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException(e)
        } catch (e: NoSuchProviderException) {
            throw RuntimeException(e)
        } catch (e: InvalidAlgorithmParameterException) {
            e.printStackTrace()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
    }

    /**
     * Returns true once the cipher is initialised for encryption with the stored key. Any of the
     * listed keystore or cipher exceptions gives false, so startListening starts nothing. Any
     * other throwable is rethrown.
     */
    private fun initCipher(): Boolean {
        return runCatching {
            keyStore = KeyStore.getInstance("AndroidKeyStore")
            createKey()
            // The store must be loaded before getKey can read the generated key.
            keyStore.load(null)
            val key = keyStore.getKey(keyName, null) as? SecretKey
            cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
            cipher.init(Cipher.ENCRYPT_MODE, key)
            true
        }.getOrElse { e ->
            if (e is CertificateException || e is NoSuchAlgorithmException || e is IOException
                || e is ProviderException || e is KeyStoreException || e is UnrecoverableKeyException
                || e is NoSuchPaddingException || e is InvalidKeyException
            ) {
                return false
            }
            throw e
        }


    }

    @TargetApi(Build.VERSION_CODES.M)
    fun isAvailable(): Boolean = mFingerprintManager.isHardwareDetected
            && mFingerprintManager.hasEnrolledFingerprints()

    @TargetApi(Build.VERSION_CODES.M)
    fun startListening() {
        // Without hardware or an enrolled fingerprint, nothing starts and the icon is left
        // unchanged.
        if (!isAvailable()) {
            return
        }
        if (initCipher()) {
            val cryptoObject = FingerprintManager.CryptoObject(cipher)
            val signal = CancellationSignal()
            cancellationSignal = signal
            // A new session clears the flag, so errors from this session count as real again.
            cancelled = false
            mFingerprintManager.authenticate(cryptoObject, signal, 0, this, null)
            // Each new session restores the default icon.
            iconView?.setImageResource(R.drawable.ic_fp_icon)
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    fun stopListening() {
        val signal = cancellationSignal
        if (signal != null) {
            cancelled = true
            signal.cancel()
            cancellationSignal = null
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
        // Every error is toasted, including the one that follows a cancel from stopListening.
        App.getInstance().makeToast(errString, Toast.LENGTH_SHORT).show()
        if (!cancelled) {
            // After 1.6 seconds the listener is asked to retry; the handler does not restart
            // itself.
            iconView?.postDelayed({ listener?.onRetry() }, errorDelayMillis)
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    override fun onAuthenticationFailed() {
        // A rejected finger shows the error icon, which retryCallback resets 1.6 seconds later,
        // while the listener is told at once.
        iconView?.setImageResource(R.drawable.ic_fingerprint_error)
        iconView?.postDelayed(retryCallback, errorDelayMillis)
        listener?.onFailure()
    }

    @TargetApi(Build.VERSION_CODES.M)
    override fun onAuthenticationHelp(helpCode: Int, help: CharSequence) {
        App.getInstance().makeToast(help, Toast.LENGTH_SHORT).show()
    }

    @TargetApi(Build.VERSION_CODES.M)
    override fun onAuthenticationSucceeded(result: FingerprintManager.AuthenticationResult) {
        // This drops a pending reset, so the default icon cannot replace the success icon.
        iconView?.removeCallbacks(retryCallback)
        iconView?.setImageResource(R.drawable.ic_fingerprint_success)
        // onSuccess follows 0.4 seconds after the success icon appears.
        iconView?.postDelayed({ listener?.onSuccess() }, successDelayMillis)
    }

    interface FingerprintListener {
        fun onRetry()
        fun onSuccess()
        fun onFailure()
    }
}
