/*
 * Builds the pattern lock screen with the stored pattern key and the hide-pattern setting, then
 * shows it as an overlay.
 */
package app.lock.ui

import android.content.Context
import app.lock.screen.PatternLockScreen
import app.util.AppPrefs

/** The pattern lock over another app; [patternSha1] is the stored pattern key. */
class PatternLockOverlayView(patternSha1: String, ctx: Context) : BaseLockOverlayView(ctx,
    PatternLockScreen(ctx).apply {
        this.patternSha1 = patternSha1
        setStealthModeEnabled(AppPrefs.isHidePattern())
    })
