/*
 * A four-parameter function type that declares no invoke method of its own.
 */
package functions

import lang.FunctionType

public interface Func4<in P1, in P2, in P3, in P4, out R> : FunctionType<R>
