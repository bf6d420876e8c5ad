/*
 * Helpers shared by the Robolectric tests: waiting for background work, synthetic touches, drawing
 * and encoding patterns, and seeding or resetting the database. tap and PatternView.draw both go
 * through touch, which builds and dispatches one MotionEvent at a time. patternKey and
 * storePattern share PatternHasher, so a test can compare what the app stored with cells it drew.
 */
package testing

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.android.library.lockscreens.views.PatternView
import entities.KeyEntity
import kotlinx.coroutines.runBlocking
import lock.auth.PatternHasher
import org.robolectric.shadows.ShadowLooper
import sparrow.peter.applockapplicationlocker.App
import sparrow.peter.applockapplicationlocker.database.AppDatabase

/** Lets Room's background work finish and the main looper run what it posts. */
fun settle() = repeat(10) {
    // Ten rounds of 50 ms allow about half a second, half the wait StartApp's own settle uses.
    Thread.sleep(50)
    ShadowLooper.idleMainLooper()
}

/** A finger press (down, then up) in the middle of [view]. */
fun tap(view: View) {
    // Down and up at the same point with no time in between make the view see a click, not a drag
    // or a long press.
    touch(view, MotionEvent.ACTION_DOWN, view.width / 2f, view.height / 2f)
    touch(view, MotionEvent.ACTION_UP, view.width / 2f, view.height / 2f)
}

/** Draws [cells] (row to column pairs) on this view with one finger, as a user would. */
fun PatternView.draw(vararg cells: Pair<Int, Int>) {
    // Column centre inside the padding. For example, width 300 with no padding and column 2 gives
    // (2 + 0.5) * 300 / 3 = 250.
    val x = { c: Pair<Int, Int> -> paddingLeft + (c.second + 0.5f) * (width - paddingLeft - paddingRight) / 3f }
    val y = { c: Pair<Int, Int> -> paddingTop + (c.first + 0.5f) * (height - paddingTop - paddingBottom) / 3f }
    touch(this, MotionEvent.ACTION_DOWN, x(cells[0]), y(cells[0]))
    // Moves pass through every cell, the first included, before the finger lifts on the last.
    cells.forEach { touch(this, MotionEvent.ACTION_MOVE, x(it), y(it)) }
    touch(this, MotionEvent.ACTION_UP, x(cells.last()), y(cells.last()))
}

private fun touch(view: View, action: Int, x: Float, y: Float) {
    val now = SystemClock.uptimeMillis()
    val event = MotionEvent.obtain(now, now, action, x, y, 0)
    view.dispatchTouchEvent(event)
    // The event comes from the pool and goes back after dispatch, so the view must not keep it.
    event.recycle()
}

/** The key stored for [cells], as the registration screen makes it. */
fun patternKey(vararg cells: Pair<Int, Int>): String =
    PatternHasher.encodePattern(cells.map { PatternView.Cell.of(it.first, it.second) })

/** Stores [cells] as the app's pattern, as a finished first start does. */
fun storePattern(vararg cells: Pair<Int, Int>) = runBlocking {
    // runBlocking waits for the suspend insert, so the row exists when the test goes on.
    AppDatabase.getDatabase(App.getInstance()).getKeyDao().insert(KeyEntity("pattern", patternKey(*cells)))
}

/**
 * AppDatabase keeps one instance for the whole JVM, while Robolectric gives each test a new app
 * and data folder: each test calls this first (in @Before) to get its own empty database.
 */
fun resetDatabase() {
    // INSTANCE is a private static field, so reflection is needed. The old instance is closed
    // before the field is cleared, so it stops using the previous test's file.
    val field = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (field.get(null) as AppDatabase?)?.close()
    field.set(null, null)
}
