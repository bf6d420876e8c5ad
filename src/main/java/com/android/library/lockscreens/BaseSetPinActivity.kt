/*
 * Guides the user through setting a PIN: enter at least four, enter it again, and on a match store
 * it with PasscodeManager and finish with RESULT_OK. PinView calls onConfirm, which picks the next
 * PinStage, and showStage sets the title and clears the entry. Error stages fall back to SetPin
 * after three seconds, or sooner when typing resumes. The stage and the first PIN live in plain
 * fields, and onCreate always starts at SetPin.
 */
package com.android.library.lockscreens

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.drawable.toBitmap
import androidx.palette.graphics.Palette
import app.security.PasscodeManager
import colors.ColorResources
import com.android.library.lockscreens.views.PinView
import face.LayoutRes
import face.LockColors
import face.LockStrings
import face.LockViewIds

abstract class BaseSetPinActivity : AppCompatActivity(), PinView.PinListener {
  private var background: Drawable? = null
  protected val views = mutableMapOf<Int, View>()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(LayoutRes.setPin)
    (getCachedView(LockViewIds.pinView) as PinView).listener = this
    showStage(PinStage.SetPin)
  }

  private var stage: PinStage? = null

  private fun showStage(newStage: PinStage) {
    stage = newStage
    (getCachedView(LockViewIds.pinView) as PinView).showTitle(resources.getString(newStage.messageRes))
    (getCachedView(LockViewIds.pinView) as PinView).clearPin()
    when(stage) {
      PinStage.SetPinTooShort, PinStage.ConfirmNotMatch -> {
        (getCachedView(LockViewIds.pinView) as PinView).postDelayed({ resetAction() }, 3000)
      }
      else -> {
      }
    }
  }

  private var pin: String? = null

  /**
   * Runs 3000 ms after an error stage and returns to SetPin only if the stage is still an error,
   * so it does nothing once onFirstInput has moved on.
   */
  private val resetAction = {
    if (stage == PinStage.SetPinTooShort || stage == PinStage.ConfirmNotMatch) {
      showStage(PinStage.SetPin)
    }
  }

  /**
   * Sets the title directly rather than calling showStage, which would also clear the entry the
   * user just began.
   */
  override fun onFirstInput() {
    stage?.let {
      if (it == PinStage.SetPinTooShort || it == PinStage.ConfirmNotMatch) {
        stage = PinStage.SetPin
        (getCachedView(LockViewIds.pinView) as PinView).titleString = resources.getString(stage!!.messageRes)
      }
    }
  }

  override fun onConfirm() {
    // Error stages ignore confirm until they revert to SetPin.
    when(stage) {
      PinStage.SetPin -> {
        // Fewer than 4 entries, say 3, gives SetPinTooShort; otherwise the entry is kept and the
        // user is asked to repeat it.
        if ((getCachedView(LockViewIds.pinView) as PinView).size < 4) {
          showStage(PinStage.SetPinTooShort)
        } else {
          pin = (getCachedView(LockViewIds.pinView) as PinView).currentPin
          showStage(PinStage.Confirm)
        }
      }

      PinStage.Confirm -> {
        if ((getCachedView(LockViewIds.pinView) as PinView).currentPin == pin) {
          PasscodeManager.savePasscode(pin)
          setResult(Activity.RESULT_OK)
          finish()
        } else {
          // A mismatch discards the first PIN, and the delayed reset goes back to SetPin, so the
          // whole flow restarts.
          pin = ""
          showStage(PinStage.ConfirmNotMatch)
        }
      }

      else -> {
      }
    }
  }

  fun setBackgroundImage(background: Drawable?) {
    this.background = background
    (getCachedView(LockViewIds.backgroundImage) as ImageView).setImageDrawable(background)
    if (background == null) {
      window.decorView.setBackgroundColor(ColorResources.color(this, LockColors.background))
    } else {
      Palette.from(background.toBitmap())
          .generate { palette -> applyPaletteColor(this, palette) }
    }
  }

  private enum class PinStage constructor(
    @StringRes
    internal val messageRes: Int
  ) {
    SetPin(LockStrings.setPin),
    Confirm(LockStrings.confirmPin),
    SetPinTooShort(LockStrings.pinTooShort),
    ConfirmNotMatch(LockStrings.pinMismatch)
  }

  companion object {
    private fun applyPaletteColor(activity: BaseSetPinActivity, palette: Palette?){
      val defaultColor = Color.GREEN
      val color = palette?.getVibrantColor(defaultColor) ?: defaultColor
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        activity.window.statusBarColor = color
      }
      activity.window.decorView.setBackgroundColor(color)
    }
  }

  // Looks a view up once and keeps it in the cache.
  fun getCachedView(viewId: Int): View? {
    // As in the pattern activity, a missing view returns null without being cached.
    return views.getOrPut(viewId)  { findViewById<View>(viewId)  ?: return null }
  }
}
