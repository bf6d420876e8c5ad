/*
 * Sends the user to the home screen each time the screen turns off, and ignores other actions and
 * a null context. The nested Observer ties the receiver to a lifecycle: it registers one receiver
 * instance on ON_START and unregisters that same instance on ON_STOP. It uses the application
 * context, so the registration does not hold a reference to the observed owner.
 */
package sparrow.peter.applockapplicationlocker.services.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import logging.AppLogger
import util.HomeLauncher

class ScreenOffReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action == Intent.ACTION_SCREEN_OFF) {
            AppLogger.info("Screen off -> showHome")
            context?.let { HomeLauncher.showHome(it) }
        }
    }

    class Observer(ctx: Context) : LifecycleObserver {
        private val appContext = ctx.applicationContext
        private val screenOffReceiver = ScreenOffReceiver()

        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        private fun register() {
            try {
                appContext.registerReceiver(screenOffReceiver,
                    IntentFilter(Intent.ACTION_SCREEN_OFF))
            } catch (e: Throwable) {
            }
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        private fun unregister() {
            try {
                // unregisterReceiver throws if the receiver is not registered, for example when
                // ON_STOP follows a register call that failed, and the catch absorbs that.
                appContext.unregisterReceiver(screenOffReceiver)
            } catch (e: Throwable) {
            }
        }
    }
}
