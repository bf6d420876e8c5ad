package smoke

import android.content.Intent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import sparrow.peter.applockapplicationlocker.ui.EntryActivity
import sparrow.peter.applockapplicationlocker.ui.main.MainActivity
import sparrow.peter.applockapplicationlocker.settings.SettingsActivity
import sparrow.peter.applockapplicationlocker.settings.LockSettingsActivity

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test fun entry() {
        val a = Robolectric.buildActivity(EntryActivity::class.java).setup().get()
        Thread.sleep(500); ShadowLooper.idleMainLooper()
        println("NEXT " + shadowOf(a).nextStartedActivity)
    }
    @Test fun main() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        println("MAIN ok " + a.title)
    }
    @Test fun settings() {
        Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        Robolectric.buildActivity(LockSettingsActivity::class.java).setup().get()
    }
}
