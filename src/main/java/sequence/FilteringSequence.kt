package sequence

internal class FilteringSequence<T>(
    private val sequence: Sequence<T>,
    private val sendWhen: Boolean,
    private val predicate: (T) -> Boolean
) : Sequence<T> {
    override fun iterator(): Iterator<T> = object : Iterator<T> {
        private val source: Iterator<T> = sequence.iterator()
        private var s: T? = null
        // r is -1 while the next match is not yet searched for, 1 while s holds it, and 0 once the
        // source is exhausted.
        private var r = -1

        private fun findNext() {
            while (source.hasNext()) {
                val next = source.next()
                // With sendWhen true the elements passing predicate are kept; with false, those
                // failing it.
                if (predicate(next) == sendWhen) {
                    s = next
                    r = 1
                    return
                }
            }
            r = 0
        }

        // The found element is kept in s, so repeated hasNext calls never advance source.
        override fun hasNext() = if (r == -1) {
            findNext()
            r == 1
        } else r == 1

        override fun next() = if (r == -1) {
            findNext()
            if (r == 0)
                throw NoSuchElementException()

            @Suppress("UNCHECKED_CAST")
            val result = s as T
            // Clearing s drops the reference, and r = -1 makes the next call search again.
            s = null
            r = -1
            result
        }
        else if (r == 0) {
            throw NoSuchElementException()
        }
        else {
            @Suppress("UNCHECKED_CAST")
            val result = s as T
            s = null
            r = -1
            result
        }
    }
}
