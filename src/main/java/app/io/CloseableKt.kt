/*
 * Closes a resource after a block, so that an exception from closing never hides the block's own
 * exception.
 */
package app.io

inline fun closeFinally(closeable: AutoCloseable?, e: Throwable?) {
    if (closeable == null) {
        return
    }
    if (e == null) {
        closeable.close()
    } else {
        try {
            closeable.close()
        } catch (th: Throwable) {
            // The close failure is attached to the original exception rather than replacing it.
            e.addSuppressed(th)
        }
    }
}
