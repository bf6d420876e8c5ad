/*
 * A three-argument function type; operator invoke gives instances call syntax.
 */
package functions

import lang.FunctionType

public fun interface Func3<in P1, in P2, in P3, out R> : FunctionType<R> {
    public operator fun invoke(p1: P1, p2: P2, p3: P3): R
}
