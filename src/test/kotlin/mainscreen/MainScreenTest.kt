/*
 * Tests MainActivity's drawer actions, the usage-access and security-settings dialogs, the rating
 * prompt and its launch count, and ad loading. Activities are built and settled; started intents
 * are taken one at a time from the application's shadow, and dialogs are found by fragment tag or,
 * for rating, among all dialogs shown so far. FreshAdsApp resets MobileAds' static records before
 * the app starts, while other ad checks compare counts taken before and after.
 */
package mainscreen

import android.app.AppOpsManager
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Process
import android.provider.Settings
import android.view.View
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.app.bm.stone.peter.fingerprintpasscodeapplock.R
import com.google.android.gms.ads.MobileAds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import sparrow.peter.applockapplicationlocker.App
import sparrow.peter.applockapplicationlocker.settings.SettingsActivity
import sparrow.peter.applockapplicationlocker.ui.main.MainActivity
import testing.resetDatabase
import testing.settle

/** App whose start is watched: the ad stand-in's records are cleared first, as on a new device. */
class FreshAdsApp : App() {
    override fun onCreate() {
        // Both fields are static, so reflection reads and writes them with a null receiver.
        MobileAds::class.java.getDeclaredField("initialized").apply { isAccessible = true }.set(null, false)
        (MobileAds::class.java.getDeclaredField("requestedAdUnitIds").apply { isAccessible = true }
            .get(null) as MutableList<*>).clear()
        // Called after the reset, so the app's initialization and ad requests are the only ones
        // recorded.
        super.onCreate()
    }
}

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        resetDatabase()
        ShadowSettings.setCanDrawOverlays(true)
    }

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { settle() }

    /**
     * Takes the next started intent off the queue, or null when none is left.
     */
    private fun next() = shadowOf(app).nextStartedActivity

    /** Clicks the drawer row titled [title]. */
    private fun MainActivity.select(title: Int) {
        val rows = ArrayList<View>()
        findViewById<View>(R.id.nav_view).findViewsWithText(rows, getString(title), View.FIND_VIEWS_WITH_TEXT)
        (rows.single().parent as View).performClick()
        settle()
    }

    private fun MainActivity.ok(tag: String) {
        // The fragment's dialog must be an AlertDialog for its positive button to be pressed.
        val dialog = (supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog as AlertDialog
        dialog.getButton(BUTTON_POSITIVE).performClick()
        settle()
    }

    /**
     * Registers an activity for the bare action so it resolves; with checkActivities on, a start
     * that resolves nothing throws instead of being recorded.
     */
    private fun resolves(action: String) = shadowOf(app.packageManager).addResolveInfoForIntent(Intent(action),
        ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "settings"; name = action } })

    private fun usageAccess(mode: Int) = shadowOf(app.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, mode)

    /**
     * ShadowDialog keeps every dialog shown, so this count grows across launches within a test.
     */
    private fun ratingDialogs() = ShadowDialog.getShownDialogs().filter { it.findViewById<View>(R.id.ratingBar) != null }

    private fun rate(stars: Float, button: Int) {
        // The stars are set before the button is clicked, as the outcome depends on them.
        val dialog = ratingDialogs().last() as AlertDialog
        dialog.findViewById<RatingBar>(R.id.ratingBar)!!.rating = stars
        dialog.getButton(button).performClick()
        settle()
    }

    @Test
    fun drawerOpensSettingsFeedbackMailAndShare() {
        val main = start()
        // Intents from startup are dropped so next() reads only what the drawer starts.
        shadowOf(app).clearNextStartedActivities()
        main.select(R.string.nv_settings)
        assertEquals(SettingsActivity::class.java.name, next().component!!.className)

        main.select(R.string.nv_feedback)
        // Feedback is wrapped in a chooser, with the mail intent as its EXTRA_INTENT.
        val mail = next().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("mailto:feedback@example.com", mail.dataString)
        assertEquals("Feedback on Security", mail.getStringExtra(Intent.EXTRA_SUBJECT))

        main.select(R.string.nv_share)
        val share = next()
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        assertEquals("https://play.google.com/store/apps/details?id=${app.packageName}",
            share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun usageAccessOkOpensItsSettingsElseSecuritySettings() {
        usageAccess(AppOpsManager.MODE_IGNORED)
        shadowOf(app).checkActivities(true)
        // Only security settings resolves at first, so OK on the usage-access dialog starts
        // nothing and the security-settings dialog follows.
        resolves(Settings.ACTION_SECURITY_SETTINGS)
        val first = start()
        first.ok("dialog_usage_access")
        assertNull(next())
        first.ok("dialog_security_settings")
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, next().action)

        resolves(Settings.ACTION_USAGE_ACCESS_SETTINGS)
        val second = start()
        second.ok("dialog_usage_access")
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, next().action)
        // Once usage-access settings resolves, OK opens it and the security-settings dialog is
        // never added.
        assertNull(second.supportFragmentManager.findFragmentByTag("dialog_security_settings"))

        // Recreated, as on rotation, the dialog keeps its message.
        val third = Robolectric.buildActivity(MainActivity::class.java).setup().recreate()
        settle()
        val dialog = (third.get().supportFragmentManager.findFragmentByTag("dialog_usage_access") as DialogFragment).dialog
        assertEquals(app.getString(R.string.dialog_message_allow_usage_access),
            dialog!!.findViewById<TextView>(android.R.id.message)?.text?.toString())
        usageAccess(AppOpsManager.MODE_ALLOWED)
        // Access is checked again on resume; now allowed, the usage-access dialog is removed.
        third.pause().resume()
        settle()
        assertNull(third.get().supportFragmentManager.findFragmentByTag("dialog_usage_access"))
    }

    @Test
    fun ratingOkOpensStoreAtFiveAndFeedbackMailAtTwo() {
        val main = start()
        main.select(R.string.nv_rate)
        rate(5f, BUTTON_POSITIVE)
        assertEquals("market://details?id=${app.packageName}", next().dataString)

        main.select(R.string.nv_rate)
        // Two stars with OK give a report mail in a chooser instead of the store page that five
        // stars opened.
        rate(2f, BUTTON_POSITIVE)
        val mail = next().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertEquals("App Report (${app.packageName})", mail.getStringExtra(Intent.EXTRA_SUBJECT))
    }

    @Test
    fun ratingShowsFromThirdLaunchNotNowResetsCountNeverStopsIt() {
        repeat(3) { start() }
        assertEquals(1, ratingDialogs().size)
        // The negative button resets the launch count: three more launches bring a second prompt.
        rate(0f, AlertDialog.BUTTON_NEGATIVE)
        repeat(3) { start() }
        assertEquals(2, ratingDialogs().size)
        // The neutral button stops the prompt: a further launch shows none.
        rate(0f, AlertDialog.BUTTON_NEUTRAL)
        start()
        assertEquals(2, ratingDialogs().size)
    }

    @Test
    @Config(application = FreshAdsApp::class)
    fun appStartLoadsInterstitialsAndSettingsShowsOne() {
        assertTrue(MobileAds.isInitialized())
        // App start initializes MobileAds and requests every interstitial unit, in the array's
        // order.
        assertEquals(app.resources.getStringArray(R.array.interstitial_ads).toList(), MobileAds.getRequestedAdUnitIds())

        val shown = MobileAds.getShownInterstitials().size
        start().select(R.string.nv_settings)
        // Choosing settings shows one interstitial, of the ad_unit_id_interstitial unit.
        assertEquals(listOf(app.getString(R.string.ad_unit_id_interstitial)), MobileAds.getShownInterstitials().drop(shown))
    }

    @Test
    fun firstActivityStartLoadsAnAppOpenAdAndTheNextShowsIt() {
        val unit = app.getString(R.string.ad_unit_id_app_open)
        // Counts are taken first, so records from earlier starts are left out of the checks below.
        val requested = MobileAds.getRequestedAdUnitIds().size
        val shown = MobileAds.getShownAppOpenAds().size
        start()
        // The first start loads an app-open ad without showing it; other requests are filtered
        // out.
        assertEquals(listOf(unit), MobileAds.getRequestedAdUnitIds().drop(requested).filter { it == unit })
        assertEquals(shown, MobileAds.getShownAppOpenAds().size)

        start()
        assertEquals(listOf(unit), MobileAds.getShownAppOpenAds().drop(shown))
        // The second start shows the loaded ad and requests another, so each shown ad is replaced
        // by a new load.
        assertEquals(listOf(unit, unit), MobileAds.getRequestedAdUnitIds().drop(requested).filter { it == unit })
    }
}
