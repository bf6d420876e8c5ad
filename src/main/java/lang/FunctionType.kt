package lang

/**
 * Marker for function types with result [R]; it declares no member, so fun interfaces can extend it.
 */
public interface FunctionType<out R>
