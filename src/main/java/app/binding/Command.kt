/*
 * An action with a name that takes any arguments and returns R.
 */
package app.binding

interface Command<R> {
    val name: String
    fun execute(vararg args: Any?): R
}
