package sequence

internal class FilteringSequence<T>(
    private val sequence: Sequence<T>,
    private val sendWhen: Boolean,
    private val predicate: (T) -> Boolean
) : Sequence<T> {
    override fun iterator(): Iterator<T> = object : Iterator<T> {
        private val source: Iterator<T> = sequence.iterator()
        private var nextItem: T? = null
        // nextState is -1 while the next match is not yet searched for, 1 while nextItem holds it,
        // and 0 once the source is exhausted.
        private var nextState = -1

        private fun findNext() {
            while (source.hasNext()) {
                val next = source.next()
                // With sendWhen true the elements passing predicate are kept; with false, those
                // failing it.
                if (predicate(next) == sendWhen) {
                    nextItem = next
                    nextState = 1
                    return
                }
            }
            nextState = 0
        }

        // The found element is kept in nextItem, so repeated hasNext calls never advance source.
        override fun hasNext() = if (nextState == -1) {
            findNext()
            nextState == 1
        } else nextState == 1

        override fun next() = if (nextState == -1) {
            findNext()
            if (nextState == 0)
                throw NoSuchElementException()

            @Suppress("UNCHECKED_CAST")
            val result = nextItem as T
            // Clearing nextItem drops the reference, and nextState = -1 makes the next call search
            // again.
            nextItem = null
            nextState = -1
            result
        }
        else if (nextState == 0) {
            throw NoSuchElementException()
        }
        else {
            @Suppress("UNCHECKED_CAST")
            val result = nextItem as T
            nextItem = null
            nextState = -1
            result
        }
    }
}
