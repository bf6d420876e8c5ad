/*
 * Lets a declaration holder report the JVM class that backs it.
 */
package runtime

/**
 * Holds declarations that live in one JVM class.
 */
public interface DeclarationContainer {
    fun jClass(): Class<*>
}
