/*
 * Maps the view ids of the lock layouts, the setup layouts and their child views to named Int
 * values, so screens find their views through this object rather than through R directly.
 */
package face

import com.app.bm.stone.peter.fingerprintpasscodeapplock.R

/** View ids of the lock screens, the lock setup screens and their views. */
object LockViewIds {
    val patternView = R.id.patternView
    val messageText = R.id.messageText
    /**
     * Several fields are named differently from the ids they hold (iv_icon, btn_settings,
     * anim_result and others), so search the layouts by the id, not by the field name.
     */
    val iconImageView = R.id.iv_icon
    val btnSettings = R.id.btn_settings
    val btnClose = R.id.btn_close
    val pinView = R.id.pinView
    val fingerprintIcon = R.id.fingerprintIcon
    val animResult = R.id.anim_result
    val animScanning = R.id.anim_scanning
    val btnScan = R.id.btn_scan
    val actionButton = R.id.actionButton
    val backgroundImage = R.id.backgroundImage
    val titleText = R.id.titleText
    val indicator = R.id.indicator
    val button0 = R.id.button0
    val button1 = R.id.button1
    val button2 = R.id.button2
    val button3 = R.id.button3
    val button4 = R.id.button4
    val button5 = R.id.button5
    val button6 = R.id.button6
    val button7 = R.id.button7
    val button8 = R.id.button8
    val button9 = R.id.button9
    val buttonBackspace = R.id.buttonBackspace
    val buttonCheck = R.id.buttonCheck
    val clickEffect = R.id.clickEffect
    val numberText = R.id.numberText
    val viewFinder = R.id.viewFinder
    val captureButton = R.id.captureButton
    val facePreview = R.id.facePreview
}
