/*
 * Guides the user through choosing an unlock pattern: draw one of at least four cells, draw it
 * again, and on a match finish with RESULT_OK and the encoded pattern. PatternView calls
 * onPatternDetected, which picks the next Stage, and updateStage shows that stage's message, input
 * setting and clear or error display. The stage and the first pattern sit in a ViewModel so they
 * outlast recreation of the activity.
 */
package com.android.library.lockscreens

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.palette.graphics.Palette
import colors.ColorResources
import com.android.library.lockscreens.views.PatternView
import face.LayoutRes
import face.LockColors
import face.LockStrings
import face.LockViewIds
import lock.auth.AccessibilityAnnouncer
import lock.auth.PatternHasher

abstract class BaseSetPatternActivity : AppCompatActivity(), PatternView.OnPatternListener {

  protected val views = mutableMapOf<Int, View>()

  private var background: Drawable? = null
  private val viewModel by lazy { ViewModelProvider(this).get(PatternViewModel::class.java) }

  /**
   * Posted by updateStage two seconds after a wrong entry; it clears only if the view is still in
   * Wrong mode, so a stroke begun meanwhile, which onPatternStart sets to Correct, is left alone.
   */
  private val resetAction = {
    if ((getCachedView(LockViewIds.patternView) as PatternView).displayMode == PatternView.DisplayMode.Wrong) {
      (getCachedView(LockViewIds.patternView) as PatternView).clearPattern()
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(LayoutRes.setPattern)

    (getCachedView(LockViewIds.patternView) as PatternView).setOnPatternListener(this)
    (getCachedView(LockViewIds.actionButton) as ImageButton).setVisibility(View.GONE)

    // Only a fresh start enters Draw; after recreation the ViewModel already holds the stage and
    // first pattern.
    if (savedInstanceState == null) {
      updateStage(Stage.Draw)
    }
  }

  fun setBackgroundImage(background: Drawable?) {
    this.background = background
    (getCachedView(LockViewIds.backgroundImage) as ImageView).setImageDrawable(background)
    if (background == null) {
      window.decorView.setBackgroundColor(ColorResources.color(this, LockColors.background))
    } else {
      // Palette extracts colors asynchronously and the callback then tints the window.
      Palette.from(background.toBitmap())
          .generate { palette -> applyPaletteColor(this, palette) }
    }
  }

  override fun onPatternDetected(newPattern: List<PatternView.Cell>) {
    // DrawValid and ConfirmCorrect disable input, so a pattern arriving in either of them throws.
    when (viewModel.stage) {
      // First round: 3 cells gives DrawTooShort and keeps the user here; 4 or more are copied into
      // the ViewModel and the flow passes through DrawValid to Confirm, whose entry clears the
      // view for the second drawing.
      Stage.Draw, Stage.DrawTooShort -> when {
        newPattern.size < 4 -> updateStage(Stage.DrawTooShort)
        else -> {
          viewModel.pattern = ArrayList(newPattern)
          updateStage(Stage.DrawValid)
          updateStage(Stage.Confirm)
        }
      }
      // The second round compares the lists element by element in order; only an exact repeat
      // finishes, anything else shows ConfirmWrong and waits for another try.
      Stage.Confirm, Stage.ConfirmWrong -> when {
        newPattern == viewModel.pattern -> {
          updateStage(Stage.ConfirmCorrect)
          finishWithPattern(newPattern)
        }
        else -> updateStage(Stage.ConfirmWrong)
      }
      else -> throw IllegalStateException(
          "Unexpected stage ${viewModel.stage} when entering the pattern.")
    }
  }

  private fun finishWithPattern(pattern: List<PatternView.Cell>) {
    // The result carries the encoded pattern under the key pattern_sha1; the raw cells are not
    // returned.
    val data = Intent().putExtra(
        "pattern_sha1", PatternHasher.encodePattern(pattern)
    )
    setResult(Activity.RESULT_OK, data)
    finish()
  }


  private fun updateStage(nextStage: Stage) {
    val previousStage = viewModel.stage
    viewModel.stage = nextStage

    (getCachedView(LockViewIds.messageText) as TextView).text = when (nextStage) {
      // The 4 fills the message's placeholder and matches the minimum length checked in
      // onPatternDetected.
      Stage.DrawTooShort -> getString(nextStage.messageId, 4)
      else -> getResources().getString(nextStage.messageId)
    }

    (getCachedView(LockViewIds.patternView) as PatternView).setInputEnabled(nextStage.inputEnabled)

    when (nextStage) {
      Stage.Draw, Stage.Confirm -> (getCachedView(LockViewIds.patternView) as PatternView).clearPattern()

      // Error stages leave the wrong pattern on screen in Wrong mode and schedule resetAction
      // after 2000 ms rather than clearing at once.
      Stage.DrawTooShort, Stage.ConfirmWrong -> {
        (getCachedView(LockViewIds.patternView) as PatternView).displayMode = PatternView.DisplayMode.Wrong
        (getCachedView(LockViewIds.patternView) as PatternView).postDelayed({ resetAction() }, 2000)
      }

      else -> {
      }
    }

    // Announces the message for accessibility only on a change, so a second ConfirmWrong in a row
    // is shown but not spoken again.
    if (previousStage != nextStage) {
      AccessibilityAnnouncer.announce(getCachedView(LockViewIds.messageText) as TextView,(getCachedView(LockViewIds.messageText) as TextView).text)
    }
  }

  enum class Stage constructor(
      val messageId: Int,
      val inputEnabled: Boolean
  ) {
    Draw(LockStrings.drawPattern, true),
    DrawTooShort(LockStrings.patternTooShort, true),
    DrawValid(LockStrings.patternRecorded, false),
    Confirm(LockStrings.confirmPattern, true),
    ConfirmWrong(LockStrings.patternWrong, true),
    ConfirmCorrect(LockStrings.patternConfirmed, false)
  }

  class PatternViewModel : ViewModel() {
    /**
     * Defaults start a new flow at Draw with no stored pattern; pattern is filled only when the
     * first round passes.
     */
    var stage: Stage = Stage.Draw
    var pattern: ArrayList<PatternView.Cell> = arrayListOf()
  }

  override fun onPatternCleared() {

  }

  override fun onPatternStart() {
    (getCachedView(LockViewIds.messageText) as TextView).setText(LockStrings.patternInProgress)
    (getCachedView(LockViewIds.patternView) as PatternView).displayMode = PatternView.DisplayMode.Correct
  }

  override fun onPatternCellAdded(pattern: List<PatternView.Cell>) {

  }

  companion object {
    private fun applyPaletteColor(activity: BaseSetPatternActivity, palette: Palette?){
      val defaultColor = Color.GREEN
      // Falls back to green when there is no palette or no vibrant swatch; the status bar is
      // tinted only on API 21 and up.
      val color = palette?.getVibrantColor(defaultColor) ?: defaultColor
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        activity.window.statusBarColor = color
      }
      activity.window.decorView.setBackgroundColor(color)
    }
  }

  // Looks a view up once and keeps it in the cache.
  fun getCachedView(viewId: Int): View? {
    // The non-local return skips getOrPut when the view is missing, so null is never stored and a
    // later call searches again.
    return views.getOrPut(viewId)  { findViewById<View>(viewId)  ?: return null }
  }
}
