/*
 * Collects the string ids of the pattern and PIN setup flows, from the first prompt through
 * confirmation and the error cases. drawPattern and patternWrong hold the same ids that StringRes
 * also exposes.
 */
package face

import com.app.bm.stone.peter.fingerprintpasscodeapplock.R

/** Texts of the pattern and PIN setup screens. */
object LockStrings {
    val drawPattern = R.string.draw_pattern
    /** Takes the minimum number of dots (%d). */
    val patternTooShort = R.string.pattern_too_short
    val patternRecorded = R.string.pattern_recorded
    val confirmPattern = R.string.confirm_pattern
    val patternWrong = R.string.pattern_wrong
    val patternConfirmed = R.string.pattern_confirmed
    val patternInProgress = R.string.pattern_in_progress
    val setPin = R.string.set_pin
    val confirmPin = R.string.confirm_pin
    val pinTooShort = R.string.pin_too_short
    val pinMismatch = R.string.pin_mismatch
}
