/*
 * Abstract base for lock screen views. Subclasses detect a correct or wrong entry and call
 * onUnlockSuccess or onUnlockFailure. These play the matching sound and vibrate when
 * LockPreferences allows, record the unlock time, then notify lockViewListener. setIcon shows an
 * icon and tints the background from a palette built off the main thread. Both MediaPlayers are
 * created with the view and released when it leaves the window.
 */
package app.lock.screen

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.media.MediaPlayer
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import androidx.core.graphics.drawable.toBitmap
import androidx.palette.graphics.Palette
import app.system.ServiceLocator
import face.ColorRes
import face.RawRes
import lock.auth.LockPreferences

abstract class LockScreenView(
    ctx: Context,
    attrSet: AttributeSet?,
    defStyle: Int
) : FrameLayout(ctx, attrSet, defStyle) {

    interface LockViewListener {
        fun onUnlocked()
        fun onLockFailed()
    }

    var lockViewListener: LockViewListener? = null

    /**
     * MediaPlayer.create returns null when the resource cannot be prepared, so both players are
     * nullable and every use goes through a safe call.
     */
    private val successSound: MediaPlayer? = MediaPlayer.create(ctx, RawRes.success)
    private val failureSound: MediaPlayer? = MediaPlayer.create(ctx, RawRes.failure)

    abstract val iconImageView: ImageView?
    abstract val btnSettings: ImageButton?
    abstract val btnClose: ImageButton?

    protected open fun onUnlockSuccess() {
        if (LockPreferences.isSoundEnabled) {
            // runCatching keeps any exception from start() away from the steps below, so the
            // listener is still called.
            runCatching { successSound?.start() }
        }
        // Stored before the listener runs, so a listener reading peekUnlockTime already sees this
        // unlock.
        lastUnlockTime = System.currentTimeMillis()
        lockViewListener?.onUnlocked()
    }

    protected open fun onUnlockFailure() {
        if (LockPreferences.isSoundEnabled) {
            runCatching { failureSound?.start() }
        }

        if (LockPreferences.isVibrationEnabled) {
            // A half-second buzz; the argument is in milliseconds.
            vibrate(500)
        }
        lockViewListener?.onLockFailed()
    }

    private fun vibrate(ms: Long) {
        // API 26 and up take a VibrationEffect; older releases use the deprecated overload that
        // takes a duration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val vibrator = ServiceLocator.get<Vibrator>(Context.VIBRATOR_SERVICE)
            vibrator.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            val vibrator = ServiceLocator.get<Vibrator>(Context.VIBRATOR_SERVICE)
            @Suppress("DEPRECATION")
            vibrator.vibrate(ms)
        }
    }

    /** Release sound resources — call when destroying the view */
    fun releaseSounds() {
        successSound?.release()
        failureSound?.release()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        releaseSounds()          // avoid leaking MediaPlayer resources
    }

    fun setIcon(d: Drawable) {
        iconImageView?.setImageDrawable(d)
        val fallback = resources.getColor(ColorRes.lockBackground)
        val bitmap: Bitmap = d.toBitmap()

        // Background colour is taken from the icon once the palette is generated
        Palette.from(bitmap).generate { palette: Palette? ->
            val color = palette?.getVibrantColor(fallback) ?: fallback
            // The palette callback runs later, after generation finishes. When the palette is null
            // or has no vibrant swatch, the lockBackground colour is used instead.
            this.setLockViewBackgroundColor(color)
        }
    }

    fun setLockViewBackgroundColor(color: Int) {
        setBackgroundColor(color)
    }

    companion object {
        /** Time of the last successful unlock, in milliseconds. */
        var lastUnlockTime: Long = 0L
            /**
             * Only onUnlockSuccess in this class updates it.
             */
            private set

        fun peekUnlockTime(): Long = lastUnlockTime
    }
}
