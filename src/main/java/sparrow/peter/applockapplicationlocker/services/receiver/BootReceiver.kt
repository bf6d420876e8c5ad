/*
 * Starts LockService on any broadcast this receiver gets, without checking the intent's action,
 * and uses whichever start call the build check selects.
 */
package sparrow.peter.applockapplicationlocker.services.receiver

import android.content.Context
import android.content.Intent
import androidx.legacy.content.WakefulBroadcastReceiver
import util.BuildChecks
import sparrow.peter.applockapplicationlocker.services.LockService

class BootReceiver : WakefulBroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val svc = Intent(ctx, LockService::class.java)
        if (BuildChecks.isOreoOrLater()) {
            // A service started this way must call startForeground soon after it starts, or the
            // platform stops it.
            ctx.startForegroundService(svc)
        } else {
            // A wake lock is held until the wakeful intent is completed.
            startWakefulService(ctx, svc)
        }
    }
}
