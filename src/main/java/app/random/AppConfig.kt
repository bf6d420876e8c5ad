/*
 * Defines an abstract integer source whose companion is itself an AppConfig that forwards getValue
 * to PlatformSupport's default source.
 */
package app.random

import app.platform.PlatformSupport
import java.io.Serializable

abstract class AppConfig {

    abstract fun getValue(): Int

    companion object DefaultImpl : AppConfig(), Serializable {
        private val defaultInstance: AppConfig = PlatformSupport.instance.defaultSource()

        override fun getValue(): Int {
            return defaultInstance.getValue()
        }
    }

}
