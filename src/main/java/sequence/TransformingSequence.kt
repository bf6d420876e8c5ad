/*
 * Lazily maps a sequence: each next() pulls one source element and applies transformer to it, so
 * nothing is transformed ahead.
 */
package sequence

internal class TransformingSequence<T, R>(
    private val sequence: Sequence<T>,
    private val transformer: (T) -> R
) : Sequence<R> {
    override fun iterator() = object : Iterator<R> {

        private val source = sequence.iterator()

        override fun hasNext() = source.hasNext()

        override fun next() = transformer(source.next())
    }
}
