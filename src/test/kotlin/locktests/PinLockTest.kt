/*
 * Tests PIN registration and unlock through the keypad, Hasher's digests, and fingerprint unlock
 * on the PIN screen. The enter helper presses digits, backspace and check in that order; delayed
 * message resets are run by moving the main looper ahead, and vibration is read from the shadow
 * vibrator's latest duration. Fingerprint unlock needs a key store named "AndroidKeyStore", so one
 * test registers KeyStoreProvider and tearDown removes it. Its generator and store are built
 * separately by the security framework and share keys only through the companion map.
 */
package locktests

import android.app.Activity
import android.content.Context
import android.hardware.fingerprint.FingerprintManager
import android.os.Vibrator
import android.security.keystore.KeyGenParameterSpec
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.security.HashAlgorithm
import app.security.Hasher
import com.app.bm.stone.peter.fingerprintpasscodeapplock.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowFingerprintManager
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import sparrow.peter.applockapplicationlocker.lock.ActivityRegisterPin
import sparrow.peter.applockapplicationlocker.lock.ActivityUnlockPin
import testing.settle
import testing.tap
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.concurrent.TimeUnit
import java.util.Collections
import java.util.Date
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

@RunWith(RobolectricTestRunner::class)
class PinLockTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Index i holds digit i's button, so a character maps to its button by subtracting '0': '7' -
     * '0' is 7, button7.
     */
    private val digits = listOf(R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
        R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9)

    private fun <T : Activity> start(type: Class<T>): T =
        Robolectric.buildActivity(type).setup().get().also { settle() }

    /** Presses the keypad's keys for [pin], then backspace [back] times, then the check key. */
    private fun Activity.enter(pin: String, back: Int = 0) {
        // Only digits may appear in pin; any other character gives an index outside 0 to 9 and
        // throws.
        pin.forEach { tap(findViewById(digits[it - '0'])) }
        repeat(back) { tap(findViewById(R.id.buttonBackspace)) }
        // The check key always comes last, so enter("", back = n) deletes already-typed digits and
        // then submits.
        tap(findViewById(R.id.buttonCheck))
    }

    private fun Activity.title() = findViewById<TextView>(R.id.titleText).text.toString()

    private fun vibrated() = shadowOf(app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).milliseconds

    @After
    fun tearDown() {
        // Removing a provider that was never added does nothing, so tests that skip fingerprint
        // setup are unaffected.
        Security.removeProvider("AndroidKeyStore")
    }

    @Test
    fun registerThenUnlockWithRightAndWrongPin() {
        val register = start(ActivityRegisterPin::class.java)
        // At most 10 digits count; backspace takes the last one off: the PIN is 123456789.
        "12345678901".forEach { tap(register.findViewById(digits[it - '0'])) }
        assertEquals(10, register.findViewById<ViewGroup>(R.id.indicator).childCount)
        register.enter("", back = 1)
        assertEquals(app.getString(R.string.confirm_pin), register.title())
        // The same nine digits confirm and save the PIN that the unlock screen below accepts.
        register.enter("123456789")
        assertTrue(register.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(register).resultCode)

        val unlock = start(ActivityUnlockPin::class.java)
        // No fingerprint hardware is set up in this test, so the icon is hidden.
        assertEquals(View.GONE, unlock.findViewById<View>(R.id.fingerprintIcon).visibility)
        unlock.enter("1234")
        assertEquals(app.getString(R.string.pin_wrong), unlock.title())
        assertEquals(500L, vibrated())
        assertFalse(unlock.isFinishing)
        // The wrong-PIN title is reset by a delayed step, so the looper is moved 3 s ahead before
        // the prompt returns.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        assertEquals(app.getString(R.string.pin_confirm), unlock.title())
        unlock.enter("123456789")
        assertTrue(unlock.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(unlock).resultCode)
    }

    @Test
    fun tooShortAndMismatchedPinsAreNotSaved() {
        val register = start(ActivityRegisterPin::class.java)
        // Three digits are refused while four are taken below, so the minimum is four.
        register.enter("123")
        assertEquals(app.getString(R.string.pin_too_short), register.title())
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        assertEquals(app.getString(R.string.set_pin), register.title())

        register.enter("1234")
        // A mismatch discards the first PIN too: after the delay the title is set_pin again, not
        // the confirm prompt.
        register.enter("4321")
        assertEquals(app.getString(R.string.pin_mismatch), register.title())
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        assertEquals(app.getString(R.string.set_pin), register.title())
        assertFalse(register.isFinishing)

        // Nothing was saved, so no PIN unlocks.
        val unlock = start(ActivityUnlockPin::class.java)
        unlock.enter("1234")
        assertEquals(app.getString(R.string.pin_wrong), unlock.title())
        assertFalse(unlock.isFinishing)
    }

    @Test
    fun hasherGivesStandardDigests() {
        // Digests are lower-case hex: 40 characters for SHA-1's 20 bytes, 64 for SHA-256's 32.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Hasher.hash("abc", HashAlgorithm.SHA1))
        // The non-ASCII letters make the expected value depend on how the text is turned into
        // bytes before hashing.
        assertEquals("c807450be4d073ac0e9cf7426b9eff173365cebd", Hasher.hash("pässwört", HashAlgorithm.SHA1))
        assertEquals("cb09d5a0b18f824486c1897881835055e9783f7a5887245ea009d324691bb70a",
            Hasher.hash("pässwört", HashAlgorithm.SHA256))
    }

    @Test
    fun fingerprintUnlocksOrFails() {
        // Added before the activity is built, so its key generation and lookups find a provider.
        Security.addProvider(KeyStoreProvider())
        val fingerprints: ShadowFingerprintManager = Shadow.extract(app.getSystemService(FingerprintManager::class.java))
        fingerprints.setIsHardwareDetected(true)
        // Detected hardware with one enrolled fingerprint is what makes the icon visible, unlike
        // in the PIN test above.
        fingerprints.setDefaultFingerprints(1)
        val unlock = start(ActivityUnlockPin::class.java)
        val icon = unlock.findViewById<ImageView>(R.id.fingerprintIcon)
        assertEquals(View.VISIBLE, icon.visibility)

        fingerprints.authenticationFails()
        assertEquals(R.drawable.ic_fingerprint_error, shadowOf(icon.drawable).createdFromResId)
        assertEquals(app.getString(R.string.fingerprint_not_recognized), ShadowToast.getTextOfLatestToast())
        assertEquals(500L, vibrated())
        assertFalse(unlock.isFinishing)

        fingerprints.authenticationSucceeds()
        // The finish after a match is delayed, so the looper is moved 400 ms ahead before it is
        // checked.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS)
        assertTrue(unlock.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(unlock).resultCode)
    }

    /**
     * Robolectric has no "AndroidKeyStore" provider. This one holds the AES keys its KeyGenerator
     * makes under the alias of their KeyGenParameterSpec, in memory, as the device's key store would.
     */
    class KeyStoreProvider : Provider("AndroidKeyStore", "1.0", "test key store") {
        init {
            // The framework looks these classes up by name and builds them by reflection, so both
            // are nested classes with no-argument constructors.
            put("KeyStore.AndroidKeyStore", Store::class.java.name)
            put("KeyGenerator.AES", Generator::class.java.name)
        }

        class Generator : KeyGeneratorSpi() {
            private var alias = ""
            override fun engineInit(random: SecureRandom?) = Unit
            override fun engineInit(keysize: Int, random: SecureRandom?) = Unit
            /**
             * Only this form records anything: the alias the next generated key is kept under; a
             * spec of any other type fails the cast.
             */
            override fun engineInit(spec: AlgorithmParameterSpec, random: SecureRandom?) {
                alias = (spec as KeyGenParameterSpec).keystoreAlias
            }
            /**
             * A 16-byte random value, a 128-bit AES key, replacing any key already held under that
             * alias.
             */
            override fun engineGenerateKey(): SecretKey =
                SecretKeySpec(ByteArray(16).also { SecureRandom().nextBytes(it) }, "AES").also { keys[alias] = it }
        }

        /**
         * Only key lookups and alias queries read the map; setting, deleting, loading and storing
         * are accepted and dropped, and certificate queries find nothing.
         */
        class Store : KeyStoreSpi() {
            /**
             * The password is ignored; an alias with no key gives null.
             */
            override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
            override fun engineGetCertificateChain(alias: String?): Array<Certificate>? = null
            override fun engineGetCertificate(alias: String?): Certificate? = null
            override fun engineGetCreationDate(alias: String?): Date? = null
            override fun engineSetKeyEntry(a: String?, k: Key?, p: CharArray?, c: Array<out Certificate>?) = Unit
            override fun engineSetKeyEntry(a: String?, k: ByteArray?, c: Array<out Certificate>?) = Unit
            override fun engineSetCertificateEntry(alias: String?, cert: Certificate?) = Unit
            override fun engineDeleteEntry(alias: String?) = Unit
            override fun engineAliases() = Collections.enumeration(keys.keys)
            override fun engineContainsAlias(alias: String?) = alias in keys
            override fun engineSize() = keys.size
            override fun engineIsKeyEntry(alias: String?) = alias in keys
            override fun engineIsCertificateEntry(alias: String?) = false
            override fun engineGetCertificateAlias(cert: Certificate?): String? = null
            override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
            override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        }

        companion object {
            /**
             * One map shared by every Generator and Store instance; nothing here removes entries,
             * so keys stay as long as the class.
             */
            val keys = mutableMapOf<String, Key>()
        }
    }
}
