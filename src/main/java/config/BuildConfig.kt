/*
 * A singleton of build settings; its one list is empty.
 */
package config

object BuildConfig {
    /** Devices that are served test ads; none. */
    val testDeviceIds: Array<String> = emptyArray()
}
