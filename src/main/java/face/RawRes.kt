/*
 * Keeps the raw resource ids of the unlock sounds and of the face-check result animations.
 */
package face

import com.app.bm.stone.peter.fingerprintpasscodeapplock.R

/** Unlock sounds and the face result animations. */
object RawRes {
    val success = R.raw.success
    val failure = R.raw.failure
    val faceCorrect = R.raw.face_correct
    val faceIncorrect = R.raw.face_incorrect
}
