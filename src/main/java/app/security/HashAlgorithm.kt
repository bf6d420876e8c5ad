/*
 * Ties each hash to the code stored for it; fromValue falls back to SHA1 for any unknown code.
 */
package app.security

enum class HashAlgorithm(val value:String) { SHA1("1"), SHA256("2");
    companion object {
        fun fromValue(v: String): HashAlgorithm {
            for (a in HashAlgorithm.entries) {
                if (a.value == v) {
                    return a
                }
            }

            return SHA1
        }
    }
}
