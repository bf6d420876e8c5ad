/*
 * Shows a star-rating dialog and routes the user by score: low ratings lead to a feedback email or
 * callback, high ones to the store page. State lives in the app's private preferences file named
 * after the package: a launch counter and a disabled flag. launchCounted bumps the counter and
 * shows the dialog once it reaches the given count unless disabled, while show ignores the flag.
 * Each display rebuilds the view, so the rating bar and text fields always point at the latest
 * build.
 */
package app.rating

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.app.bm.stone.peter.fingerprintpasscodeapplock.R

class RatingDialog(
    private val context: Context,
    private var supportEmail: String
) : DialogInterface.OnClickListener {

    private var contentText: TextView? = null
    private var ratingBar: RatingBar? = null
    private lateinit var alertDialog: AlertDialog
    private val preferences: SharedPreferences = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
    /**
     * Ratings at or above this value count as high; with 4, pressing Ok at 3.5 stars leads to
     * feedback and at 4.0 to the store.
     */
    private var minRatingForStore = 4
    /**
     * When true, the store opens as soon as a high rating is picked instead of on Ok.
     */
    private var showStoreOnHighRating = false
    private var feedbackCallback: ((Int) -> Unit)? = null
    private var ratingCallback: ((Int) -> Unit)? = null
    private var defaultTitle: String? = null
    private var defaultMessage: String? = null
    private var dialogView: View? = null

    private fun buildDialog() {
        val builder = AlertDialog.Builder(context)
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.stars, null)
        dialogView = view

        val title = defaultTitle ?: "Rate this app"
        val message = defaultMessage ?: "How much do you love our app?"

        contentText = view.findViewById<View>(R.id.text_content) as TextView
        contentText?.setText(message)

        ratingBar = view.findViewById<View>(R.id.ratingBar) as RatingBar
        ratingBar?.setOnRatingBarChangeListener { ratingBar, rating, fromUser ->
            onRatingChanged(ratingBar, rating, fromUser)
        }

        alertDialog = builder
            .setTitle(title)
            .setView(view)
            .setNegativeButton("Not Now", this)
            .setPositiveButton("Ok", this)
            .setNeutralButton("Never", this)
            .create()
    }

    private fun onRatingChanged(
        ratingBar: RatingBar, rating: Float, fromUser: Boolean
    ) {
        if (showStoreOnHighRating && rating >= minRatingForStore) {
            openStore()
            ratingCallback?.invoke(ratingBar.rating.toInt())
        }
    }

    private fun disableRating() {
        val editor = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE).edit()
        editor.putBoolean("disabled", true)
        editor.apply()
    }

    private fun openStore() {
        val appPackageName = context.packageName
        try {
            // The store app's market URI is tried first; if no activity can handle it, the web
            // page of the same listing is opened.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
        } catch (anfe: ActivityNotFoundException) {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
        }
    }

    private fun sendFeedbackEmail() {
        val emailIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/email"
            putExtra(Intent.EXTRA_EMAIL, arrayOf(supportEmail))
            putExtra(Intent.EXTRA_SUBJECT, "App Report (${context.packageName})")
            putExtra(Intent.EXTRA_TEXT, "")
        }
        context.startActivity(Intent.createChooser(emailIntent, "Send feedback via..."))
    }

    private fun showIfNeeded() {
        // Once Ok or Never has been pressed, this flag keeps launchCounted from showing the dialog
        // again.
        if (!preferences.getBoolean("disabled", false)) {
            buildDialog()
            alertDialog.show()
        }
    }

    fun setMinRatingForStore(rating: Int): RatingDialog {
        minRatingForStore = rating
        return this
    }

    fun launchCounted(numLaunches: Int) {
        buildDialog()
        val editor = preferences.edit()
        val launchCount = preferences.getInt("numOfAccess", 0)
        editor.putInt("numOfAccess", launchCount + 1)
        editor.apply()
        // This launch is counted first: with numLaunches 3 and a stored count of 2, the count
        // becomes 3 and the dialog is offered.
        if (launchCount + 1 >= numLaunches) {
            showIfNeeded()
        }
    }

    fun show() {
        buildDialog()
        alertDialog.show()
    }

    override fun onClick(dialogInterface: DialogInterface, which: Int) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // Below the threshold, a set feedbackCallback takes over from the email chooser.
            if (ratingBar!!.rating < minRatingForStore) {
                if (feedbackCallback == null) {
                    sendFeedbackEmail()
                } else {
                    feedbackCallback?.invoke(ratingBar!!.rating.toInt())
                }
            } else if (!showStoreOnHighRating) {
                openStore()
            }
            // Any Ok press, low or high, turns off future counted prompts.
            disableRating()
            ratingCallback?.invoke(ratingBar!!.rating.toInt())
        }

        if (which == DialogInterface.BUTTON_NEUTRAL) {
            disableRating()
        }

        if (which == DialogInterface.BUTTON_NEGATIVE) {
            val editor = preferences.edit()
            // Not Now resets the counter, so with numLaunches 3 the dialog returns on the third
            // launch after this.
            editor.putInt("numOfAccess", 0)
            editor.apply()
        }

        alertDialog.hide()
    }
}
