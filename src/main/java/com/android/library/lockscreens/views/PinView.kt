/*
 * A PIN pad that inflates ten digit keys plus backspace and check keys, makes itself every key's
 * listener and keeps entered digits on a stack matched one for one by dots in an Indicator. The
 * title and the indicator take turns: the title shows while the PIN is empty and the dots show
 * once typing starts. A PinListener hears about the first digit and the check key, reads the
 * result through currentPin and size, and clearPin empties both the stack and the dots.
 */
package com.android.library.lockscreens.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import face.LayoutRes
import face.LockViewIds
import face.StringRes
import java.util.Stack

class PinView @JvmOverloads constructor(
    ctx: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : FrameLayout(ctx, attrs, defStyle), PinLockButton.OnButtonClickListener {

    val viewCache: MutableMap<Int, View> = mutableMapOf()

    private val buttons: Array<PinLockButton>
    /**
     * Holds the label of each pressed digit key, in press order.
     */
    private val pin = Stack<String?>()
    private var titleVisible = true
    var listener: PinListener? = null
    /**
     * The getter reads the TextView itself, so the backing field is written by the setter but
     * never read.
     */
    var titleString: String = ""
        get() = (findCachedView(LockViewIds.titleText) as TextView).text.toString()
        set(value) {
            field = value
            (findCachedView(LockViewIds.titleText) as TextView).text = value
        }


    init {
        LayoutInflater.from(ctx).inflate(LayoutRes.pinView, this, true)
        buttons = arrayOf(
            findCachedView(LockViewIds.button0) as PinLockButton,
            findCachedView(LockViewIds.button1) as PinLockButton,
            findCachedView(LockViewIds.button2) as PinLockButton,
            findCachedView(LockViewIds.button3) as PinLockButton,
            findCachedView(LockViewIds.button4) as PinLockButton,
            findCachedView(LockViewIds.button5) as PinLockButton,
            findCachedView(LockViewIds.button6) as PinLockButton,
            findCachedView(LockViewIds.button7) as PinLockButton,
            findCachedView(LockViewIds.button8) as PinLockButton,
            findCachedView(LockViewIds.button9) as PinLockButton
        )

        // Each key's label is its index, so button7 shows 7 and pressing it pushes the text 7.
        for (entry in buttons.withIndex()) {
            entry.value.apply {
                textNumber = entry.index.toString()
                mClickListener = this@PinView
            }
        }

        (findCachedView(LockViewIds.buttonBackspace) as PinLockButton).apply {
            textNumber = resources.getString(StringRes.btnBackspace)
            mClickListener = this@PinView
        }

        (findCachedView(LockViewIds.buttonCheck) as PinLockButton).apply {
            textNumber = resources.getString(StringRes.btnCheck)
            mClickListener = this@PinView
        }
    }

    // Digit keys append to the PIN (at most 10 digits); backspace removes the last one.
    @Synchronized
    override fun onClick(button: PinLockButton?) {

        // Keys are told apart by view id; any other id, including that of a null button, is
        // treated as a digit.
        when (button?.id) {
            LockViewIds.buttonBackspace -> {
                if (pin.empty()) return
                pin.pop()
                (findCachedView(LockViewIds.indicator) as Indicator).removeDot()
                // Deleting the last digit brings the title back in place of the empty indicator.
                if (pin.empty()) setTitleVisible(true)
            }
            // Check only notifies; the PIN stays in place for the listener to read and clear.
            LockViewIds.buttonCheck -> listener?.onConfirm()
            else -> {
                setTitleVisible(false)
                // Tested before the push, so it fires on the first digit and again after
                // backspacing to empty and typing.
                if (pin.empty()) listener?.onFirstInput()
                // With 10 digits held, an 11th press adds no digit and no dot.
                if (pin.size < 10) {
                    pin.push(button?.textNumber)
                    (findCachedView(LockViewIds.indicator) as Indicator).addDot()
                }
            }
        }
    }

    fun clearPin() {
        // Title visibility is left as is; showTitle brings it back.
        pin.clear()
        (findCachedView(LockViewIds.indicator) as Indicator).clearDots()
    }

    /**
     * Switches to the title view first, then replaces its text.
     */
    fun showTitle(titleString: String) {
        setTitleVisible(true)
        this.titleString = titleString
    }

    /**
     * Example: pressing 4, 2 and 7 gives the text 427.
     */
    val currentPin: String get() = pin.joinToString("")

    val size: Int get() = pin.size

    fun setTitleVisible(b: Boolean) {
        titleVisible = b
        (findCachedView(LockViewIds.titleText) as TextView).visibility = if (b) View.VISIBLE else View.GONE
        (findCachedView(LockViewIds.indicator) as Indicator).visibility =
            if (b) View.GONE else View.VISIBLE
    }


    /**
     * Implemented by whoever drives the pad: onFirstInput fires when typing starts on an empty
     * PIN, onConfirm when check is pressed.
     */
    interface PinListener {

        fun onFirstInput()
        fun onConfirm()
    }

    // Looks up a child view by id, caching it once found.
    fun findCachedView(id: Int): View {
        return viewCache[id] ?: findViewById<View>(id).also {
            if (it != null) viewCache[id] = it
        }
    }
}
