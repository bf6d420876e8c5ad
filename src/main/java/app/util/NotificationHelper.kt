/*
 * Builds and posts the lock service's notifications: the ongoing one that keeps the service in the
 * foreground, and the camera warnings. Every notification goes through build, which makes sure the
 * channel exists on Android O and later before a notification names it.
 */
package app.util

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import androidx.core.app.NotificationCompat
import com.app.bm.stone.peter.fingerprintpasscodeapplock.R
import util.BuildChecks

/** The lock service's notifications, all in one channel. */
object NotificationHelper {
    private const val CHANNEL_ID = "lock_service"
    private const val FOREGROUND_ID = 1
    /**
     * Both camera warnings share this id, so a newer warning replaces the older one instead of
     * stacking.
     */
    private const val CAMERA_WARNING_ID = 2

    /** Puts [service] in the foreground with its ongoing notification. */
    fun showForegroundNotification(service: Service) {
        // startForeground needs a non-zero id; 1 keeps this notification apart from the warnings.
        service.startForeground(FOREGROUND_ID, build(service, R.string.notification_service_running))
    }

    /** The front camera could not be opened, so the pattern lock is shown instead of the face lock. */
    fun showCameraWarning(context: Context) {
        notify(context, R.string.notification_camera_warning)
    }

    /** The camera permission is missing, so the pattern lock is shown instead of the face lock. */
    fun showNoCameraWarning(service: Service) {
        notify(service, R.string.notification_no_camera_permission)
    }

    private fun notify(context: Context, text: Int) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(CAMERA_WARNING_ID, build(context, text))
    }

    private fun build(context: Context, text: Int): Notification {
        if (BuildChecks.isOreoOrLater()) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Creating a channel that already exists leaves its importance unchanged, so repeating
            // this on every build keeps the first settings.
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID,
                context.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_LOW))
        }
        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(context.getString(text))
            .build()
    }
}
