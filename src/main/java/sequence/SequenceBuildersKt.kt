/*
 * Turns an iterator into a single-use sequence and wraps each sequence at most once.
 */
package sequence

fun <T> Iterator<T>.asSequence(): Sequence<T> =
        Sequence { this@asSequence }.constrainOnce()
fun <T> Sequence<T>.constrainOnce(): Sequence<T> =
        if (this is OnceSequence<T>) this else OnceSequence(this)
