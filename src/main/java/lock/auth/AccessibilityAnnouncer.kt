/*
 * Speaks a message to accessibility services on behalf of a view.
 */
package lock.auth

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import app.system.ServiceLocator

internal object AccessibilityAnnouncer {
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @JvmStatic
    fun announce(view: View, announcement: CharSequence) {
        // From API 16 the view makes the announcement itself. Older versions build a
        // TYPE_NOTIFICATION_STATE_CHANGED event by hand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.announceForAccessibility(announcement)
        } else {
            val manager = ServiceLocator.get<AccessibilityManager>(Context.ACCESSIBILITY_SERVICE)
            // Nothing is sent while accessibility is off.
            if (!manager.isEnabled) {
                return
            }
            // The event copies the view's class, package and enabled state, so services can
            // attribute the announcement to that view.
            val e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED).also { event ->
                event.setSource(view)
                event.className = view.javaClass.name
                event.packageName = view.context.packageName
                event.isEnabled = view.isEnabled
                event.text.add(announcement)
            }
            manager.sendAccessibilityEvent(e)
        }
    }
}
