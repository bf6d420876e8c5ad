/*
 * Holds a shared zero-length string array for callers needing an empty one.
 */
package app.common;

public final class EmptyConstants {
    public static final String[] EMPTY = new String[0];
}
