/*
 * Supplies a Random taken from this provider's own RandomStorage.
 */
package app.random

import java.util.Random

class RandomProvider : RandomSource() {
    override fun getRandom(): Random = implStorage.get()

    private val implStorage = RandomStorage()
}
