/*
 * A one-argument function type, contravariant in P1 and covariant in R.
 */
package functions

import lang.FunctionType

public fun interface Func1<in P1, out R> : FunctionType<R> {
    public operator fun invoke(p1: P1): R
}
