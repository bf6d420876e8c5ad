/*
 * Shows lock screens as full-screen system windows over other apps and tracks every overlay on
 * screen in one shared list. show adds the view to the WindowManager and then to activeOverlays.
 * hide removes it from the list first and detaches the window only when it was listed, so a second
 * hide does nothing. The lock view's listener hides the overlay on a right unlock, and its close
 * and settings buttons leave for the home screen or the settings activity.
 */
package app.lock.ui

import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import app.lock.screen.LockScreenView
import app.system.ServiceLocator
import sparrow.peter.applockapplicationlocker.settings.LockSettingsActivity
import util.BuildChecks
import util.HomeLauncher
import java.util.concurrent.CopyOnWriteArrayList

/** The lock overlays on screen, which LockService hides when the home screen comes to the front. */
object OverlayContract {
    val overlayWindow = OverlayWindow()

    class OverlayWindow {
        /** Copy-on-write, so an overlay can remove itself while the list is being walked. */
        val activeOverlays: MutableList<BaseLockOverlayView> = CopyOnWriteArrayList()
    }
}

/**
 * A lock screen shown in a system window over another app (needs SYSTEM_ALERT_WINDOW).
 * A right unlock hides it; its close button goes home, its settings button opens the lock settings.
 */
abstract class BaseLockOverlayView(ctx: Context, private val lockView: LockScreenView) : FrameLayout(ctx) {

    private val windowManager = ServiceLocator.get<WindowManager>(Context.WINDOW_SERVICE)

    init {
        addView(lockView)
        lockView.lockViewListener = object : LockScreenView.LockViewListener {
            override fun onUnlocked() = hide()

            override fun onLockFailed() {}
        }
        lockView.btnClose?.setOnClickListener { HomeLauncher.showHome(context) }
        lockView.btnSettings?.setOnClickListener {
            // The overlay lies above every activity, so it steps aside for the settings screen.
            hide()
            context.startActivity(Intent(context, LockSettingsActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    fun setIcon(d: Drawable) = lockView.setIcon(d)

    fun show() {
        // Overlay windows need TYPE_APPLICATION_OVERLAY from Android O on; earlier releases use
        // TYPE_PHONE.
        @Suppress("DEPRECATION")
        val type = if (BuildChecks.isOreoOrLater()) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            else WindowManager.LayoutParams.TYPE_PHONE
        // Flags 0 leave the window focusable and touchable, so it takes the input meant for the
        // app beneath; TRANSLUCENT lets transparent parts show through.
        val params = WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT, type, 0, PixelFormat.TRANSLUCENT)
        windowManager.addView(this, params)
        OverlayContract.overlayWindow.activeOverlays.add(this)
    }

    fun hide() {
        if (OverlayContract.overlayWindow.activeOverlays.remove(this)) windowManager.removeView(this)
    }
}
