/*
 * Writes and reads a nullable V for a property of an owner T.
 */
package app.callback

import kotlin.reflect.KProperty

interface ValueAccessor<T, V> {
    fun store(t: T, property: KProperty<*>, v: V?)
    fun load(t: T, property: KProperty<*>): V?
}
