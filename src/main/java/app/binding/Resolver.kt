/*
 * Resolves keys to values, either called as a function or through a nullable get.
 */
package app.binding

import kotlin.Function1

interface Resolver<T, V>: ValueSource<V>, Function1<T, V> {
    fun get(key: T):V?

    val binding: Binding<T, V>

    interface Binding<T, V>: Accessor, Function1<T, V>
}
