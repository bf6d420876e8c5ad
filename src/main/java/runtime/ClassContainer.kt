/*
 * Wraps a Java class as a declaration container. Equality and hashCode use only the class, so
 * moduleName never affects identity.
 */
package runtime

public class ClassContainer(private val jClass: Class<*>, private val moduleName: String) : DeclarationContainer {
    override fun jClass(): Class<*> = jClass

    override fun equals(other: Any?): Boolean = other is ClassContainer && jClass() == other.jClass()

    override fun hashCode(): Int = jClass().hashCode()

    override fun toString(): String = jClass().toString() + " (Kotlin reflection is not available)"
}
