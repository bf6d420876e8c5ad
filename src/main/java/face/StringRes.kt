/*
 * Collects the string ids of the unlock screens, the PIN key labels and the face registration
 * errors. drawPattern and patternWrong hold the same ids as the LockStrings fields of the same
 * names, so changing one of those resources changes both flows.
 */
package face

import com.app.bm.stone.peter.fingerprintpasscodeapplock.R

/** Texts of the lock screens, the PIN keys and face registration. */
object StringRes {
    val drawPattern = R.string.draw_pattern
    val patternWrong = R.string.pattern_wrong
    val pinConfirm = R.string.pin_confirm
    val pinWrong = R.string.pin_wrong
    val fingerprintNotRecognized = R.string.fingerprint_not_recognized
    val btnBackspace = R.string.btn_backspace
    val btnCheck = R.string.btn_check
    val cameraError = R.string.camera_error
    val cameraUnavailable = R.string.camera_unavailable
    val noMatchingImage = R.string.no_matching_image
    val faceRegistrationFailed = R.string.face_registration_failed
    val confirmFace = R.string.confirm_face
}
