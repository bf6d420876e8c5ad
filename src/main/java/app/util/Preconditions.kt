/*
 * A null check that fails with a NullPointerException carrying no message.
 */
package app.util

object Preconditions {
    /** Returns [reference], or throws NullPointerException when it is null. */
    @JvmStatic
    fun <T> checkNotNull(reference: T?): T = reference ?: throw NullPointerException()
}
