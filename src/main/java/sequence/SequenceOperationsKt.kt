/*
 * Extension operations on sequences: filter and map build lazy wrappers that do no work until
 * iterated. toCollection, toList and toImmutableList iterate at once and copy every element.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package sequence

fun <T> Sequence<T>.asIterable() = object : Iterable<T> {
    private val source = this@asIterable
    override fun iterator() = source.iterator()
}
fun <T> Sequence<T>.filter(predicate: (T) -> Boolean): Sequence<T> =
        FilteringSequence(this, true, predicate)
fun <T, R> Sequence<T>.map(transform: (T) -> R): Sequence<R> =
        TransformingSequence(this, transform)
/**
 * Adds elements in iteration order, and the destination decides duplicates; a set, for example,
 * keeps one copy.
 */
fun <T, C : MutableCollection<in T>> Sequence<T>.toCollection(destination: C): C {
    for (item in this) {
        destination.add(item)
    }
    return destination
}
fun <T> Sequence<T>.toImmutableList(): List<T> =
        toList().optimizeReadOnlyList()
fun <T> Sequence<T>.toList(): List<T> {
    return toCollection(ArrayList<T>())
}
