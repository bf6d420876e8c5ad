/*
 * The cast is unchecked, so asking for the wrong type fails with ClassCastException at the caller.
 */
package app.system

import sparrow.peter.applockapplicationlocker.App

/** System services of the application context, typed by what the caller expects. */
object ServiceLocator {
    @Suppress("UNCHECKED_CAST")
    operator fun <T> get(name: String): T = App.getInstance().getSystemService(name) as T
}
