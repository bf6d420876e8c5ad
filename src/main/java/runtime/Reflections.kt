/*
 * Names a lambda by its first generic interface, or by its generic superclass when it implements
 * none, and drops the package prefix of the function types.
 */
package runtime

object Reflections {
    private const val FUNCTIONS_PACKAGE = "functions."

    /**
     * Renders a lambda as the function type it implements, e.g. "Func1<java.lang.String, java.lang.Integer>".
     */
    fun renderLambdaToString(lambda: Lambda<*>): String {
        val type = lambda.javaClass.genericInterfaces.firstOrNull() ?: lambda.javaClass.genericSuperclass
        return type.toString().removePrefix(FUNCTIONS_PACKAGE)
    }
}
