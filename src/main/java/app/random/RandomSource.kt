/*
 * Base for classes that supply a java.util.Random on demand.
 */
package app.random

import java.util.Random

/**
 * Something that hands out a java.util.Random.
 */
abstract class RandomSource {
    abstract fun getRandom(): Random
}
