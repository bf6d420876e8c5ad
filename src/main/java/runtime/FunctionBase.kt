/*
 * A function type that also reports its parameter count through arity.
 */
package runtime

import lang.FunctionType

public interface FunctionBase<out R> : FunctionType<R> {
    public val arity: Int
}
