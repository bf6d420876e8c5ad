package app.lock.ui

import android.content.Context
import app.lock.screen.PinLockScreen

/** The PIN lock (with fingerprint) over another app. */
class PinLockOverlayView(ctx: Context) : BaseLockOverlayView(ctx, PinLockScreen(ctx))
