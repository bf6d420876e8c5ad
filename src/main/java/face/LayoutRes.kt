/*
 * Gathers the layout resource ids of the lock screens, the setup screens and the PIN views under
 * one object, so callers refer to them without importing R; each value is a plain Int.
 */
package face

import com.app.bm.stone.peter.fingerprintpasscodeapplock.R

/** Layouts of the lock screens, the lock setup screens and their views. */
object LayoutRes {
    val patternLayout = R.layout.lock_view_pattern
    val pinLayout = R.layout.lock_view_pin
    val faceLayout = R.layout.lock_view_face
    val setPattern = R.layout.activity_set_pattern
    val setPin = R.layout.activity_set_pin
    val pinView = R.layout.view_pin
    val pinLockButton = R.layout.view_pin_button
    val activitySetFace = R.layout.activity_set_face
    val dialogFacePreview = R.layout.dialog_face_preview
}
