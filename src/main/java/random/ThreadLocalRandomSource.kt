/*
 * Supplies the calling thread's ThreadLocalRandom as the PlatformRandom implementation.
 */
package random

import app.random.PlatformRandom
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

internal class ThreadLocalRandomSource : PlatformRandom() {
    public override fun getImpl(): Random = ThreadLocalRandom.current()
}
