/*
 * Looks up string resources by name at run time and yields null when no such resource exists.
 * getIdentifier returns 0 for a missing name, which findString turns into null; lookup searches
 * the application's package, whatever res belongs to.
 */
package app.config

import android.content.Context
import android.content.res.Resources
import sparrow.peter.applockapplicationlocker.App

object StringResources {
    private const val GOOGLE_APP_ID = "google_app_id"

    /** The app's `google_app_id` string resource, or null when it has none. */
    @JvmStatic
    fun getDefaultAppId(ctx: Context): String? = findString(ctx.resources, GOOGLE_APP_ID, ctx.packageName)

    /** The app's string resource called [name], or [key] when it has none. */
    @JvmStatic
    fun lookup(name: String, res: Resources, key: String?): String? =
        findString(res, name, App.getInstance().packageName) ?: key

    private fun findString(res: Resources, name: String, packageName: String): String? {
        val id = res.getIdentifier(name, "string", packageName)
        return if (id == 0) null else res.getString(id)
    }
}
