/*
 * Checks the manifest Robolectric loads: its application class, its launcher activity, and that
 * every declared activity, service and receiver name loads as a class. Class.forName throws for a
 * name with no class behind it, which fails the test. Content providers are not checked.
 */
package start

import android.content.pm.PackageManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import sparrow.peter.applockapplicationlocker.App
import sparrow.peter.applockapplicationlocker.ui.EntryActivity

@RunWith(RobolectricTestRunner::class)
class ManifestTest {

    /** The app boots as App, its launcher is EntryActivity, and every declared component exists. */
    @Test
    fun appStartsFromItsManifest() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals(App::class.java, app.javaClass)
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(EntryActivity::class.java.name, launcher.component!!.className)

        val flags = PackageManager.GET_ACTIVITIES or PackageManager.GET_SERVICES or PackageManager.GET_RECEIVERS
        val info = app.packageManager.getPackageInfo(app.packageName, flags)
        (info.activities.toList() + info.services + info.receivers).forEach { Class.forName(it.name) }
        // Fixes the activity count at 11, so adding or removing an activity in the manifest means
        // changing this number.
        assertEquals(11, info.activities.size)
    }
}
