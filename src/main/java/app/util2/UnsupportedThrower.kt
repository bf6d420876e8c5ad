/*
 * Always throws UnsupportedOperationException; returning Nothing lets callers use it as an
 * expression.
 */
package app.util2

object UnsupportedThrower {

    @JvmStatic
    fun throwUnsupported(message: String): Nothing {
        throw UnsupportedOperationException(message)
    }
}
