/*
 * Each getValue draws a new int from getImpl over the full int range, negatives included.
 */
package app.random

import java.util.Random

/**
 * An AppConfig whose values come from the platform's java.util.Random, given by [getImpl].
 */
abstract class PlatformRandom : AppConfig() {
    abstract fun getImpl(): Random

    override fun getValue(): Int = getImpl().nextInt()
}
