/*
 * Ends the app's task. startExitActivity launches ExitActivity in a new, cleared task that is kept
 * out of recents and history, and ExitActivity finishes itself at once in onCreate. When no
 * activity can resolve the intent, the calling activity's own task is finished instead. finishTask
 * removes the task on builds that the check accepts and otherwise only finishes the activity.
 */
package sparrow.peter.applockapplicationlocker.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import util.ActivityUtils
import util.BuildChecks

class ExitActivity : Activity() {

    companion object {
        fun startExitActivity(activity: Activity) {
            val exitIntent = Intent(activity, ExitActivity::class.java)
            exitIntent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS or
                        Intent.FLAG_ACTIVITY_CLEAR_TASK or
                        Intent.FLAG_ACTIVITY_NO_HISTORY
            )
            val resolves = ActivityUtils.canResolve(activity, exitIntent)
            if (!resolves) {
                finishTask(activity)
            } else activity.startActivity(exitIntent)
        }

        fun finishTask(activity: Activity) {
            if (BuildChecks.isLollipopOrLater()) {
                activity.finishAndRemoveTask()
            } else {
                activity.finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Nothing is shown; starting and immediately finishing here is what replaces and closes
        // the cleared task.
        finishTask(this)
    }
}
