/*
 * Sends the user to the home screen by starting whichever activity handles the HOME category.
 */
package util

import android.content.Context
import android.content.Intent

object HomeLauncher {
    /** Brings the home screen to the front (from any context, so in a new task). */
    fun showHome(context: Context) {
        val home = Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_HOME)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(home)
    }
}
