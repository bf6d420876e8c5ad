package app.binding

import g8.l_2

interface Resolver<T, V>: ValueSource<V>, l_2<T, V> {
    fun get(key: T):V?

    val binding: Binding<T, V>

    interface Binding<T, V>: Accessor, l_2<T, V>
}
