package app.binding

/**
 * Marker for a binding that reads values.
 */
interface Accessor
