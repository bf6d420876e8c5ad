package runtime

/**
 * Walks the array once in order; next() past the end throws NoSuchElementException.
 */
internal class ArrayIterator<T>(private val array: Array<T>) : Iterator<T> {
    private var index = 0
    override fun hasNext() = index < array.size
    override fun next(): T {
        try{
            return array[index++]
        }catch (e: ArrayIndexOutOfBoundsException){
            // Undo the increment so the iterator stays at the end
            index --
            throw NoSuchElementException(e.message)
        }
    }
}
