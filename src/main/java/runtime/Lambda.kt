/*
 * A serializable lambda base; arity is fixed in the constructor and toString delegates to
 * Reflections.
 */
package runtime

import java.io.Serializable

public abstract class Lambda<out R>(override val arity: Int) : FunctionBase<R>, Serializable {

    override fun toString(): String = Reflections.renderLambdaToString(this)
}
