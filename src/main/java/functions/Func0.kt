/*
 * A zero-argument function type; operator invoke gives instances call syntax.
 */
package functions

import lang.FunctionType

public fun interface Func0<out R> : FunctionType<R> {
    public operator fun invoke(): R
}
