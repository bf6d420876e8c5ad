package app.lock.ui

import android.content.Context
import app.lock.screen.LockViewFace

/** The face lock over another app; needs the camera permission. */
class LockOverlayView(ctx: Context) : BaseLockOverlayView(ctx, LockViewFace(ctx))
