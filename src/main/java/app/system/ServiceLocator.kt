package app.system

import sparrow.peter.applockapplicationlocker.App

/** System services of the application context, typed by what the caller expects. */
object ServiceLocator {
    @Suppress("UNCHECKED_CAST")
    operator fun <T> get(name: String): T = getSystemService(name) as T

    fun <T> getService(name: String): T = get(name)

    fun getSystemService(name: String): Any? = App.getInstance().getSystemService(name)
}
