/*
 * Checks the locker list, where banners fall among its items, and the upgrade of old database
 * files. Tests install packages into the shadowed package manager, seed locked apps through the
 * package DAO, build MainActivity or LockerViewModel, and settle so Room's queries and main-looper
 * callbacks have run before anything is read. Rows come back from RowViewHolder views as
 * slash-joined strings, and tables are read by raw SQL through Room's open helper.
 */
package locker

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import app.ads.BannerAdView
import app.locker.LockerAdapter.RowViewHolder
import app.locker.LockerViewModel
import com.app.bm.stone.peter.fingerprintpasscodeapplock.R
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowToast
import repository.LockedApp
import sparrow.peter.applockapplicationlocker.database.AppDatabase
import sparrow.peter.applockapplicationlocker.ui.main.MainActivity
import testing.resetDatabase
import testing.settle
import testing.tap

@RunWith(RobolectricTestRunner::class)
class LockerTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        resetDatabase()
        // ImageLoadTask's icon work runs at once rather than on AsyncTask's thread.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
    }

    /** Installs [pkg] labelled [label], with a launcher activity unless [launcher] is false. */
    private fun install(pkg: String, label: String, flags: Int = 0, launcher: Boolean = true) {
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            // The flags go straight into ApplicationInfo; passing FLAG_SYSTEM is what turns Beta's
            // description into "System app".
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label; this.flags = flags }
        })
        // A package without an ACTION_MAIN/CATEGORY_LAUNCHER activity is left out of the list, as
        // the absent "Hidden" row shows.
        if (!launcher) return
        val main = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /** Room's background work, then the main looper's, settled twice for a loaded machine. */
    private fun settled() = repeat(2) { settle() }

    /**
     * Returns column 0 of each result row as a string, in cursor order; use closes the cursor.
     */
    private fun query(sql: String) = AppDatabase.getDatabase(app).openHelper.readableDatabase.query(sql)
        .use { c -> List(c.count) { c.moveToPosition(it); c.getString(0) } }

    /** MainActivity over Beta (system), alpha and Gamma (locked), and one app with no launcher. */
    private fun openList(): RecyclerView {
        // The expected order alpha, Beta, Gamma puts lower-case "alpha" first, so titles sort
        // without regard to case.
        install("com.b", "Beta", ApplicationInfo.FLAG_SYSTEM)
        install("com.a", "alpha")
        install("com.c", "Gamma")
        install("com.n", "Hidden", launcher = false)
        // Runs to completion before the activity is built, so Gamma is already locked when the
        // list first loads.
        runBlocking { AppDatabase.getDatabase(app).getPackageDao().insert(LockedApp("com.c")) }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settled()
        return activity.findViewById(R.id.recyclerView)
    }

    /** The shown rows as "title/description/lock icon", and whether each has its app icon. */
    private fun rows(list: RecyclerView) = (0 until list.adapter!!.itemCount)
        .mapNotNull { list.findViewHolderForAdapterPosition(it) as? RowViewHolder }
        .map {
            // Only a drawable made from fr_locker_lock counts as locked; banner positions have no
            // RowViewHolder and were dropped by mapNotNull.
            val lock = shadowOf(it.lockIconView.drawable).createdFromResId == R.drawable.fr_locker_lock
            "${it.titleView.text}/${it.descriptionView.text}/${if (lock) "locked" else "open"}/${it.iconView.drawable != null}"
        }

    /**
     * Looks rows up by title, so rows shifted by a new install are still found; first throws if no
     * shown row matches.
     */
    private fun row(list: RecyclerView, title: String) = (0 until list.adapter!!.itemCount)
        .map { list.findViewHolderForAdapterPosition(it) }.first { (it as? RowViewHolder)?.titleView?.text == title }!!.itemView

    @Test
    fun listsLaunchableAppsByTitleWithTheirLockState() {
        val list = openList()
        assertEquals(listOf(
            "alpha/Third-party app/open/true",
            "Beta/System app/open/true",
            "Gamma/Third-party app/locked/true",
        ), rows(list))
    }

    @Test
    fun tappingARowLocksOrUnlocksItsApp() {
        val list = openList()
        tap(row(list, "alpha"))
        settled()
        assertEquals(listOf("com.a", "com.c"), query("SELECT Name FROM packages ORDER BY Name"))
        assertEquals("alpha/Third-party app/locked/true", rows(list)[0])
        assertEquals("Locked", ShadowToast.getTextOfLatestToast())

        // An app installed meanwhile shifts the rows when the list is rebuilt.
        install("com.aa", "Aardvark")
        // Aardvark sorts ahead of alpha, so after this rebuild alpha's row is no longer at index
        // 0.
        tap(row(list, "Gamma"))
        settled()
        assertEquals(listOf("com.a"), query("SELECT Name FROM packages"))
        assertEquals(listOf("Aardvark/Third-party app/open/true", "alpha/Third-party app/locked/true",
            "Beta/System app/open/true", "Gamma/Third-party app/open/true"), rows(list))
        assertEquals("Unlocked", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun bannerAtTheTopAndBeforeEverySevenAppsUnlessAdsAreRemoved() {
        // Builds a fresh view model on each call and reports the indices of BannerAdView items and
        // the total count.
        fun banners() = LockerViewModel(app).items.also { settled() }.value
            .let { items -> "${items.indices.filter { items[it] is BannerAdView }} of ${items.size}" }
        assertEquals("[0] of 1", banners())
        repeat(7) { install("p$it", "P$it") }
        assertEquals("[0] of 8", banners())
        repeat(3) { install("q$it", "Q$it") }
        // Ten apps give banner 0, apps 1 to 7, banner 8 before the eighth app, then apps 9 to 11:
        // 12 items.
        assertEquals("[0, 8] of 12", banners())
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("remove_ads", true).commit()
        // With remove_ads set no banner is placed, not even at the top.
        assertEquals("[] of 10", banners())
    }

    @Test
    fun version3And4DatabasesKeepTheirLockedAppsAndKeys() {
        for (old in 3..4) {
            resetDatabase()
            app.deleteDatabase("Applock.db")
            app.openOrCreateDatabase("Applock.db", 0, null).apply {
                execSQL("CREATE TABLE LockState (PackageName TEXT)")
                execSQL("CREATE TABLE KeyPin (Pin TEXT)")
                execSQL("CREATE TABLE KeyPattern (Pattern TEXT)")
                // com.b is inserted twice but appears once in packages after the upgrade.
                execSQL("INSERT INTO LockState VALUES ('com.b'), ('com.a'), ('com.b')")
                execSQL("INSERT INTO KeyPin VALUES ('1234')")
                execSQL("INSERT INTO KeyPattern VALUES ('abc=')")
                // The hand-set version 3 or 4, with the file closed, makes the next open through
                // AppDatabase upgrade from that version.
                version = old
                close()
            }
            assertEquals(listOf("com.a", "com.b"), query("SELECT Name FROM packages ORDER BY Name"))
            // Old pin and pattern text becomes Value in keys rows whose Type is "pin" or
            // "pattern".
            assertEquals(listOf("pattern=abc=", "pin=1234"), query("SELECT Type || '=' || Value FROM keys ORDER BY Type"))
        }
    }
}
