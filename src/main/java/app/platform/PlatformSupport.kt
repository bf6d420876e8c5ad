/*
 * Hands out the default random source; each defaultSource call builds a new
 * ThreadLocalRandomSource.
 */
package app.platform

import app.random.AppConfig
import random.ThreadLocalRandomSource

/**
 * What the platform offers; [defaultSource] is the default source of random values.
 */
class PlatformSupport {
    fun defaultSource(): AppConfig = ThreadLocalRandomSource()

    companion object {
        val instance = PlatformSupport()
    }
}
