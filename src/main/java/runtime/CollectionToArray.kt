package runtime

/** The empty array */
private val EmptyArray = arrayOfNulls<Any>(0)

/**
 * Returns an array of all elements in this collection.
 */
public fun Collection<*>.toArray(): Array<Any?> {
    // Since the collection may change while we are converting items to array,
    // we use result list size and size at each iteration.
    val size: Int = this.size
    // Size is only a hint; the loop trusts the iterator, not this count.
    if (size == 0) return EmptyArray
    val iterator = this.iterator()
    // The collection may have emptied after size was read.
    if (!iterator.hasNext()) return EmptyArray
    var index: Int = 0
    var result: Array<Any?> = arrayOfNulls(size)
    while (true) {
        result[index++] = iterator.next()
        // Array is full: return it if iteration is done, otherwise grow and keep copying.
        if (index >= result.size) {
            if (!iterator.hasNext()) return result
            result = result.copyOf(index.expandSize())
        } else if (!iterator.hasNext()) {
            // Fewer elements arrived than size promised, so trim to the count read.
            return result.copyOf(index)
        }
    }
}

public fun <T> Collection<T>.toTypedArray(array: Array<Any?>): Array<Any?> {
    val size = this.size
    if (size == 0) {
        // A null straight after the contents marks their end; with nothing copied, that is index
        // 0.
        if (array.size > 0) array[0] = null
        return array
    }
    val iterator = this.iterator()
    if (!iterator.hasNext()) {
        if (array.size > 0) array[0] = null
        return array
    }
    var index = 0
    // Reuse the given array or create new if it is not large enough
    var result: Array<Any?> = if (size <= array.size) array else newArrayOfSameType(array, size)
    while (true) {
        result[index++] = iterator.next()
        if (index >= result.size) {
            if (!iterator.hasNext()) return result
            result = result.copyOf(index.expandSize())
        } else if (!iterator.hasNext()) {
            if (result === array) {
                array[index] = null // we have null terminator
                return array
            }
            return result.copyOf(index)
        }
    }
}

// Grows the capacity by about half, capped just below Int.MAX_VALUE
private fun Int.expandSize(): Int {
    // Example: 10 gives 31 ushr 1 = 15. If this*3 overflows, ushr keeps it non-negative, and a
    // result that does not grow falls back to the cap.
    var newSize = (this * 3 + 1) ushr 1
    if (newSize <= this) {
        if (this >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
        newSize = Int.MAX_VALUE - 2
    }
    return newSize
}

private fun newArrayOfSameType(array: Array<Any?>, size: Int): Array<Any?> {
    // Reflection creates e.g. String[] for a String[] input, so callers can cast it back.
    val componentType = array.javaClass.componentType
    return java.lang.reflect.Array.newInstance(componentType, size) as Array<Any?>
}
