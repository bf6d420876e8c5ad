/*
 * Joins Resolver and ValueSource into one type, adding no members.
 */
package app.binding

interface Catalog<T, V>: Resolver<T, V>, ValueSource<V>
