/*
 * Tests small view and helper classes under Robolectric: resource key lookup, PIN indicator dots,
 * the aspect-fitted surface view, the overlay's draw actions, waiting for a Lottie animation and
 * the icon-loading task. Each test drives its class directly and runs the main looper to check the
 * visible result.
 */
package helpertests

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View.MeasureSpec
import android.widget.ImageView
import app.config.ResourceLookup
import camera.face.LottieAnimationAwaiter
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieCompositionFactory
import com.android.library.lockscreens.views.AutoFitSurfaceView
import com.android.library.lockscreens.views.Indicator
import com.android.library.lockscreens.views.OverlayView
import com.app.bm.stone.peter.fingerprintpasscodeapplock.R
import imageloader.ImageLoadTask
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPausedAsyncTask
import sparrow.peter.applockapplicationlocker.App
import widget.Dot

@RunWith(RobolectricTestRunner::class)
class HelperViewsTest {
    private val app get() = App.getInstance()

    @Test
    fun resourceLookup() {
        // There are more keys than values, and the keys hold a null and a duplicate "a". The first
        // match wins, a null key is matched like any other, and a key past the last value gives
        // null.
        val keys = arrayOf("a", "b", null, "a", "c")
        val values = arrayOf("1", "2", "3", "4")
        assertEquals("1", ResourceLookup.findValueByKey("a", keys, values))
        assertEquals("3", ResourceLookup.findValueByKey(null, keys, values))
        assertNull(ResourceLookup.findValueByKey("c", keys, values))
        assertThrows(NullPointerException::class.java) { ResourceLookup.findValueByKey("a", null, values) }
        // The app's resources have no google_app_id: the given id is kept, and none is found without one.
        assertEquals("1:23:android:4", ResourceLookup.getAppId(app, app.packageName, "1:23:android:4"))
        assertNull(ResourceLookup.getAppId(app, app.packageName, ""))
    }

    @Test
    fun indicatorDots() {
        val indicator = Indicator(app)
        // Each added dot is filled and sized in density-independent units: 15 px at the default
        // density, and 45 px after switching to xxhdpi, which is three times as dense.
        repeat(3) { indicator.addDot() }
        val last = indicator.getChildAt(2) as Dot
        assertTrue(last.isFilled)
        assertEquals(15, last.layoutParams.width)
        // removeDot drops the last dot, so the one just checked leaves the view.
        indicator.removeDot()
        assertEquals(2, indicator.childCount)
        assertEquals(-1, indicator.indexOfChild(last))
        indicator.clearDots()
        // Removing from an empty indicator does nothing rather than failing.
        indicator.removeDot()
        assertEquals(0, indicator.childCount)
        RuntimeEnvironment.setQualifiers("xxhdpi")
        Indicator(app).apply { addDot() }.getChildAt(0).let { assertEquals(45, it.layoutParams.height) }
    }

    @Test
    fun autoFitSurfaceViewKeepsItsRatio() {
        val view = AutoFitSurfaceView(app)
        val exactly = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY)
        // With no ratio set, the view takes the full measure spec.
        view.measure(exactly, exactly)
        assertEquals(1000 to 1000, view.measuredWidth to view.measuredHeight)
        // A 1500:1000 ratio in a 1000 square keeps the width and derives the height, 1000 * 1000 /
        // 1500 = 666.67, truncated to 666. The portrait ratio swaps the two sides.
        view.setAspectRatio(1500, 1000)
        view.measure(exactly, exactly)
        assertEquals(1000 to 666, view.measuredWidth to view.measuredHeight)
        view.setAspectRatio(1000, 1500)
        view.measure(exactly, exactly)
        assertEquals(666 to 1000, view.measuredWidth to view.measuredHeight)
        assertThrows(IllegalArgumentException::class.java) { view.setAspectRatio(0, 10) }
    }

    @Test
    fun overlayViewDrawsItsActionsInOrder() {
        val view = OverlayView(app, null)
        val order = mutableListOf<String>()
        // Nothing in the app adds actions yet: the list is reached as it is declared.
        @Suppress("UNCHECKED_CAST")
        val actions = OverlayView::class.java.getDeclaredField("drawActions")
            .apply { isAccessible = true }.get(view) as MutableList<(Canvas) -> Unit>
        val canvas = Canvas(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))
        // Each action receives the canvas passed to draw, and both lambdas record their name, so
        // the list shows the call order.
        actions += { _: Canvas -> order += "first" }
        actions += { c: Canvas -> assertSame(canvas, c); order += "second" }
        view.draw(canvas)
        assertEquals(listOf("first", "second"), order)
    }

    @Test
    fun lottieAwaiterResumesAtTheEnd() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = LottieAnimationView(activity)
        activity.setContentView(view)
        view.setComposition(LottieCompositionFactory.fromRawResSync(activity, R.raw.face_correct).value!!)
        val job = CoroutineScope(Dispatchers.Unconfined).launch {
            // awaitAnimation starts the animation and suspends until it ends. Unconfined lets it
            // start before launch returns, which the isAnimating check relies on.
            with(LottieAnimationAwaiter) { view.awaitAnimation() }
        }
        assertTrue(view.isAnimating)
        // A cancel is no end: the caller keeps waiting until a play runs to its end.
        view.cancelAnimation()
        ShadowLooper.idleMainLooper()
        assertTrue(job.isActive)
        view.playAnimation()
        // Two seconds of main-looper time cover the animation's full run, after which the waiting
        // coroutine has finished.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertTrue(job.isCompleted)
    }

    @Test
    fun imageLoadTaskSetsTheIconUnlessCancelled() {
        // The background work runs at once on this thread, the result through the main looper.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
        val icon = ImageView(app)
        // The package name is the task's input. With the executor run inline, only the looper step
        // remains before the icon is set.
        ImageLoadTask(icon).execute(app.packageName)
        ShadowLooper.idleMainLooper()
        assertNotNull(icon.drawable)
        val cancelled = ImageView(app)
        // The task is cancelled right after execute. The background work has already run inline,
        // yet the icon must stay empty, because a cancelled AsyncTask skips onPostExecute.
        ImageLoadTask(cancelled).apply { execute(app.packageName) }.cancel(true)
        ShadowLooper.idleMainLooper()
        assertNull(cancelled.drawable)
    }
}
