package app.binding

/**
 * Marker for something that yields values of type V.
 */
interface ValueSource<V>
