/*
 * Pattern-based lock screen. It inflates its layout into itself and registers as the PatternView
 * listener on attach. Each finished pattern's encoded form is compared with patternSha1, and a
 * match calls the base unlock path. A miss shows the wrong-pattern text and marks the pattern
 * Wrong. It then announces the text for accessibility, runs the base failure path and schedules a
 * clear after two seconds. patternSha1 must be set before a pattern is completed.
 */
package app.lock.screen

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.android.library.lockscreens.views.PatternView
import face.LayoutRes
import face.LockViewIds
import face.StringRes
import lock.auth.AccessibilityAnnouncer
import lock.auth.PatternHasher

open class PatternLockScreen @JvmOverloads constructor(
    ctx: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : LockScreenView(ctx, attrs, defStyle), PatternView.PatternListener {

    init {
        val li = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        li.inflate(LayoutRes.patternLayout, this, true)
    }

    override val iconImageView: ImageView? get() = findViewById(LockViewIds.iconImageView)
    override val btnSettings: ImageButton get() = findViewById(LockViewIds.btnSettings)
    override val btnClose: ImageButton     get() = findViewById(LockViewIds.btnClose)

    /**
     * Clears the drawing only while the view still shows Wrong mode when the delayed call arrives.
     */
    private val resetAction: () -> Unit = {
        val pv: PatternView = findViewById(LockViewIds.patternView)
        if (pv.displayMode == PatternView.DisplayMode.Wrong) {
            pv.clearPattern()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val tv: TextView = findViewById(LockViewIds.messageText)
        tv.setText(StringRes.drawPattern)
        AccessibilityAnnouncer.announce(tv, tv.text)

        val pv: PatternView = findViewById(LockViewIds.patternView)
        pv.setOnPatternListener(this)
    }

    override fun onPatternStart() {}

    override fun onPatternComplete(pattern: List<PatternView.Cell>) {
        if (matchesPattern(pattern)) {
            onUnlockSuccess()
        } else {
            val tv: TextView = findViewById(LockViewIds.messageText)
            tv.setText(StringRes.patternWrong)

            val pv: PatternView = findViewById(LockViewIds.patternView)
            pv.displayMode = PatternView.DisplayMode.Wrong
            // The delay is 2000 milliseconds.
            pv.postDelayed(resetAction, 2_000)

            AccessibilityAnnouncer.announce(tv, tv.text)
            onUnlockFailure()
        }
    }

    override fun onPatternProgress(progressPattern: List<PatternView.Cell>) {}

    /**
     * Any reset puts the view back in Correct mode, which also makes a pending resetAction do
     * nothing.
     */
    override fun onPatternReset() {
        val pv: PatternView = findViewById(LockViewIds.patternView)
        pv.displayMode = PatternView.DisplayMode.Correct
    }

    private var stealthModeEnabled: Boolean? = null

    /**
     * The value is forwarded with !!, so callers must pass a non-null value.
     */
    fun setStealthModeEnabled(inStealthMode: Boolean?) {
        stealthModeEnabled = inStealthMode
        val pattern: PatternView = findViewById(LockViewIds.patternView)
        pattern.setInStealthMode(stealthModeEnabled!!)
    }

    var patternSha1: String? = null

    /**
     * True only when PatternHasher's encoding of the drawn cells equals the stored string exactly.
     */
    private fun matchesPattern(candidate: List<PatternView.Cell>): Boolean {
        val hash = PatternHasher.encodePattern(candidate)
        return hash == patternSha1!!
    }
}
