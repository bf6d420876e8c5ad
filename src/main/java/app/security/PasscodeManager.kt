/*
 * Stores and checks the lock passcode as a salted hash in LockPreferences. One salt is created on
 * first use and reused after that. The passcode is hashed as salt + passcode + salt, with the
 * algorithm code stored beside it, so verifyPasscode hashes an attempt the same way and compares.
 * Saving always records SHA-256, and saving null removes the stored hash.
 */
package app.security

import android.util.Base64
import java.security.SecureRandom
import java.util.Arrays
import lock.auth.LockPreferences

object PasscodeManager {
   private fun generateSalt(): String {
       return try {
           val r = SecureRandom()
           val result = ByteArray(256)
           r.nextBytes(result)
           // The salt is the array's text form, such as "[12, -3, ...]", not encoded bytes.
           Arrays.toString(result)
       } catch (e:Exception) {
           String(Base64.encode("7xn7@c$".toByteArray(), Base64.DEFAULT))
       }
   }

    private fun getOrCreateSalt():String {
        var salt = LockPreferences.salt
        if (salt == null) {
            salt = generateSalt()
            LockPreferences.salt = salt
        }
        return salt
    }

   fun verifyPasscode(passcode: String?):Boolean {
       // With no recorded algorithm, verification fails at once.
       val algorithmValue = LockPreferences.algorithm ?: return false

       val algorithm = HashAlgorithm.fromValue(algorithmValue)
       val salt = getOrCreateSalt()
       val hash = Hasher.hash("$salt$passcode$salt", algorithm)!!

       return LockPreferences.passcode == hash
   }

    fun hasPasscode():Boolean {
        return LockPreferences.getPrefs().contains("PASSCODE")
    }

    fun savePasscode(newPasscode: String?) {
        if (newPasscode == null) {
            val editor = LockPreferences.getPrefs().edit()
            // Only the passcode entry is removed; the salt and algorithm stay stored.
            editor.remove("PASSCODE").apply()
        } else{
            val salt = getOrCreateSalt()
            val salted = salt + newPasscode + salt
            LockPreferences.algorithm = HashAlgorithm.SHA256.value
            LockPreferences.passcode = Hasher.hash(salted, HashAlgorithm.SHA256)!!
        }
    }
}
