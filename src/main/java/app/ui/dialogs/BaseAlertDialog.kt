/*
 * An alert dialog fragment whose layout, title, button labels and message are held in delegated
 * properties backed by FragmentArguments. onCreateDialog builds an AlertDialog from those values.
 * The three buttons report to a ButtonClickListener, looked up once at build time on the parent
 * fragment and then on the activity. When the dialog appears, an OnDialogShowListener is found the
 * same way and notified. The static show creates a message-only dialog with an OK button and skips
 * creation when a fragment with that tag already exists.
 */
package app.ui.dialogs

import android.content.DialogInterface
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import args.FragmentArguments
import sparrow.peter.applockapplicationlocker.App
import kotlin.properties.ReadWriteProperty

open class BaseAlertDialog : DialogFragment() {


    /**
     * A value of 0 means no custom layout, and buildDialog checks for exactly that value.
     */
    private val resIdViewArg: ReadWriteProperty<BaseAlertDialog, Int> = FragmentArguments.withDefault(this, 0)
    private var resIdView: Int by resIdViewArg
    private val titleArg: ReadWriteProperty<BaseAlertDialog, String> = FragmentArguments.argument(this)
    private var title: String by titleArg
    private val positiveTextArg: ReadWriteProperty<BaseAlertDialog, String> = FragmentArguments.argument(this)
    private var positiveText: String by positiveTextArg
    private val negativeTextArg: ReadWriteProperty<BaseAlertDialog, String> = FragmentArguments.argument(this)
    private var negativeText: String by negativeTextArg
    private val neutralTextArg: ReadWriteProperty<BaseAlertDialog, String> = FragmentArguments.argument(this)
    private var neutralText: String by neutralTextArg
    private val messageArg: ReadWriteProperty<BaseAlertDialog, String?> = FragmentArguments.argument(this)
    private var message: String? by messageArg

    private fun buildDialog(): AlertDialog.Builder {
        val builder = AlertDialog.Builder(activity!!)

        // The layout is inflated with a null parent. The same view instance, or null, is handed to
        // every button callback so a listener can read what the user entered.
        val view: View? = if (resIdView == 0) null
                else activity!!.layoutInflater.inflate(resIdView, null)
        if (view != null) {
            builder.setView(view)
        }

        builder.setTitle(title)
        builder.setMessage(message)

        // The parent fragment wins over the activity. If neither implements the interface, the
        // listener is null and a click calls nothing.
        val buttonClickListener: ButtonClickListener? = parentFragment as? ButtonClickListener
                ?: activity as? ButtonClickListener

        // Each button forwards only the inflated view to its matching listener method.
        builder.setPositiveButton(positiveText) { dialog, which -> notifyPositive(buttonClickListener, view, dialog, which) }
        builder.setNegativeButton(negativeText) { dialog, which -> notifyNegative(buttonClickListener, view, dialog, which) }
        builder.setNeutralButton(neutralText) { dialog, which -> notifyNeutral(buttonClickListener, view, dialog, which) }
        return builder
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): AlertDialog {
        val dialog = buildDialog().create()
        // The listener is attached to the created AlertDialog, so the callback receives that
        // dialog once it is shown.
        dialog.setOnShowListener { dialogInterface -> onDialogShow(this, dialog, dialogInterface) }
        return dialog
    }

    companion object {

        fun show(fm: FragmentManager, tag: String, message: String?) {
            // A second call with a tag that is already attached returns early, so two copies of
            // the dialog are not stacked.
            if (fm.findFragmentByTag(tag) != null) {
                return
            }
            val dialog= BaseAlertDialog()
            setMessage(dialog, message)
            // The positive label is the platform's OK string. Title, negative and neutral labels
            // are not assigned here.
            setDefaultPositiveText(dialog, App.getInstance().resources.getString(android.R.string.ok))
            dialog.show(fm, tag)
        }

        private fun setMessage(dialog:BaseAlertDialog, message: String?) {
            dialog.message = message
        }

        private fun setDefaultPositiveText(dialog:BaseAlertDialog, text: String) {
            dialog.positiveText = text
        }

        private fun notifyPositive(listener: ButtonClickListener?, v: View?, dialog: DialogInterface, which: Int) {
            listener?.onPositiveClicked(v)
        }

        private fun notifyNegative(listener: ButtonClickListener?, v: View?, dialog: DialogInterface, which: Int) {
            listener?.onNegativeClicked(v)
        }

        private fun notifyNeutral(listener: ButtonClickListener?, v: View?, dialog: DialogInterface, which: Int) {
            listener?.onNeutralClicked(v)
        }

        private fun onDialogShow(fragment: BaseAlertDialog, dialog: AlertDialog, dialogInterface: DialogInterface) {
            val parent: Fragment? = fragment.parentFragment
            // The lookup order matches the click listener: parent fragment first, and the activity
            // only when the parent does not implement the interface.
            if (parent is OnDialogShowListener) {
                parent.onDialogShow(dialog)
            } else {
                if (fragment.activity is OnDialogShowListener) {
                    (fragment.activity as OnDialogShowListener).onDialogShow(dialog)
                }
            }
        }
    }

    /**
     * Each method receives the custom view, or null when resIdView was 0.
     */
    interface ButtonClickListener {
        fun onPositiveClicked(view: View?)

        fun onNegativeClicked(view: View?)

        fun onNeutralClicked(view: View?)
    }

    fun interface OnDialogShowListener {
        fun onDialogShow(dialog: AlertDialog)
    }
}
