/*
 * Walks the app's screens in order under Robolectric. It starts from the manifest's launch intent
 * and builds each activity from the intent that led to it. After settle has let queued work run,
 * it prints the screen's shown texts and saves its decor view as a PNG. The next intent is the one
 * that activity, or failing that the application context, started, so the walk follows the app's
 * own navigation until nothing new is started.
 */
package run

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * Starts the app under Robolectric as a user would: boots App, opens the launcher activity of the
 * manifest, follows each activity the app starts, and for each screen prints its visible texts and
 * writes a PNG under target/screens/. Not a test: Surefire runs it only when named
 * (see README).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val dir = File("target/screens").apply { mkdirs() }
        var screen = 0
        // The cap of 10 screens ends the walk even when two activities keep starting each other.
        while (intent != null && screen < 10) {
            // The component gives the class only as a string, so its type is known only at run
            // time, and the cast lets buildActivity accept it.
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<out Activity>
            // setup() runs create, start, postCreate, resume and visible, so the decor view is
            // attached and laid out before its size is read below.
            val activity = Robolectric.buildActivity(type, intent).setup().get()
            settle()
            screen++
            val root = activity.window.decorView
            println("Screen $screen: ${type.simpleName}")
            texts(root).forEach { println("  $it") }
            // For example, screen 3 of a class named EntryActivity is written as
            // target/screens/03-EntryActivity.png, and the two-digit number keeps the files sorted
            // in visiting order.
            val file = File(dir, "%02d-%s.png".format(screen, type.simpleName))
            // createBitmap throws on a width or height of zero, so a view that was never laid out
            // still gets a 1x1 bitmap.
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            // use closes the stream after compress, and PNG is lossless, so the quality of 100 has
            // no effect.
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("  -> $file")
            // nextStartedActivity removes the oldest queued intent, and null from both queues ends
            // the loop.
            intent = shadowOf(activity).nextStartedActivity ?: shadowOf(app).nextStartedActivity
        }
    }

    /** Lets the database's background queries finish and the main looper run what they post. */
    private fun settle() = repeat(10) {
        // Ten rounds of 100 ms give background work about a second in all, and each round drains
        // what was posted meanwhile.
        Thread.sleep(100)
        ShadowLooper.idleMainLooper()
    }

    /**
     * Depth-first in child order. A view that is not shown, whether from its own visibility or an
     * ancestor's, yields nothing and its children are skipped.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        // Button and EditText are TextViews too, so their labels count as text, and blank texts
        // are dropped.
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
