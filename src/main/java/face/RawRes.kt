package face

import com.app.bm.stone.peter.fingerprintpasscodeapplock.R

/** Unlock sounds and the face result animations. */
object RawRes {
    val success = R.raw.success
    val failure = R.raw.failure
    val face_correct = R.raw.face_correct
    val face_incorrect = R.raw.face_incorrect
}
