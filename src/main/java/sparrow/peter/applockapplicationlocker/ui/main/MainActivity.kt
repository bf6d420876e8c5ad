/*
 * Runs the main screen: a toolbar with a navigation drawer, a fragment container, banner and
 * drawer-header ads, and permission prompts. onCreate starts LockService, then builds the views,
 * which also shows the first drawer item's screen, and then sets up ads. Drawer and toolbar picks
 * lead to fragments, settings, sharing, rating or feedback. On each resume, a missing usage-access
 * or overlay permission shows a BaseAlertDialog under a fixed tag. onPositiveClicked looks up
 * those tags in fm to tell which prompt is showing, then opens the matching system settings
 * screen.
 */
package sparrow.peter.applockapplicationlocker.ui.main

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.fragment.app.Fragment
import app.ads.NativeAdCard
import app.locker.LockerFragment
import app.rating.RatingDialog
import app.ui.dialogs.BaseAlertDialog
import app.util.AppPrefs
import app.util.UsageAccessChecker
import com.app.bm.stone.peter.fingerprintpasscodeapplock.R
import com.google.android.material.navigation.NavigationView
import helpers.fm
import helpers.needsUsageAccessCheck
import helpers.sendFeedback
import helpers.shareApp
import helpers.showMoreApps
import helpers.startSafely
import kotlinx.android.synthetic.main.activity_main.*
import logging.AppLogger
import sparrow.peter.applockapplicationlocker.services.LockService
import sparrow.peter.applockapplicationlocker.settings.SettingsActivity
import sparrow.peter.applockapplicationlocker.utils.ads.AdLoader

class MainActivity :
    AppCompatActivity(),
    NavigationView.OnNavigationItemSelectedListener,
    BaseAlertDialog.ButtonClickListener {

    private var dialog: DialogInterface? = null

    private var removeAdsListener: View.OnClickListener? = null
    private var adView: NativeAdCard? = null

    /**
     * Returns whether the drawer was open before the call. onBackPressed uses this to treat
     * closing the drawer as handling the back press.
     */
    private fun closeDrawerIfOpen(): Boolean {
        val opened = drawer.isDrawerOpen(GravityCompat.START)
        if (opened) {
            drawer.closeDrawer(GravityCompat.START)
        }
        return opened
    }

    private fun showFragment(fragment: Fragment, title: String?) {
        if (title != null) {
            setTitle(title)
        }

        // The fragment's class name is its tag, so there is at most one instance per class. An
        // instance already registered is reused instead of the new one. For example, tapping
        // Locker while LockerFragment is showing finds the existing instance, which is added, so
        // nothing is committed.
        val target = fm.findFragmentByTag(fragment::class.java.name) ?: fragment
        AppLogger.debug("f=$target")

        // Each commit adds one back stack entry, and onBackPressed depends on that count. A
        // fragment that is attached or being removed is skipped.
        if (!target.isAdded && !target.isRemoving) {
            fm
                .beginTransaction()
                .addToBackStack(null)
                .replace(R.id.frame_container, target, target::class.java.name)
                .commit()
        }
    }

    private fun openSettings() {
        // The result of showInterstitialAd is ignored, so settings opens whether or not an ad
        // appeared.
        if (!AppPrefs.isRemoveAds) {
            AdLoader.showInterstitialAd(
                this,
                getString(R.string.ad_unit_id_interstitial)
            )
        }
        startActivity(Intent(this, SettingsActivity::class.java))
    }

    private fun setupAds() {
        // Ads removed: the banner area and the drawer's remove-ads item are hidden. Otherwise a
        // banner loads into ad_view_container and a native card goes into the header's
        // ads_container. The card is kept in adView so onDestroy can destroy it.
        if (AppPrefs.isRemoveAds) {
            ad_view_container.visibility = View.GONE

            nav_view.menu.findItem(R.id.nv_remove_ads).isVisible = false
        } else {
            AdLoader.loadBanner(ad_view_container)

            val headerContainer =
                nav_view.getHeaderView(0).findViewById<FrameLayout>(R.id.ads_container)
            adView = AdLoader.createNativeAdView(
                headerContainer,
                resources.getString(R.string.ad_unit_id_navigation_drawer_top)
            )
        }
    }

    private fun setupViews() {
        // The content view must be set first, because toolbar, drawer and nav_view come from this
        // layout.
        setContentView(R.layout.activity_main)
        setSupportActionBar(toolbar)

        val toggle = ActionBarDrawerToggle(
            this,
            drawer,
            toolbar,
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )
        drawer.addDrawerListener(toggle)
        toggle.syncState()

        nav_view.setNavigationItemSelectedListener(this)

        // This calls the handler directly for the first menu item. That shows the starting
        // fragment and creates the single back stack entry that onBackPressed checks for.
        onNavigationItemSelected(nav_view.menu.getItem(0))

        // Always false in this build, so the item stays hidden
        val showRemoveAdsItem = "passcode" == "pattern"
        nav_view.menu.findItem(R.id.nv_remove_ads)
            .isVisible = showRemoveAdsItem
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.nv_locker -> showFragment(LockerFragment(), getString(R.string.nv_locker))
            // Settings and remove-ads return early and skip closeDrawerIfOpen, so the drawer stays
            // open after those picks.
            R.id.nv_settings -> {
                openSettings()
                return true
            }
            R.id.nv_feedback -> {
                val email = getString(R.string.email)
                val subject = getString(R.string.sum_send_feedback)
                sendFeedback(email, subject)
            }
            R.id.nv_share -> shareApp()
            R.id.nv_rate -> RatingDialog(this, "").setMinRatingForStore(4)
                .show()
            R.id.nv_remove_ads -> {
                removeAdsListener?.onClick(null)
                return true
            }
            R.id.nv_get_apps -> showMoreApps()
        }

        closeDrawerIfOpen()
        return true
    }

    override fun onBackPressed() {
        if (closeDrawerIfOpen()) {
            return
        }

        // At one entry only the starting fragment is left, and popping it would leave the
        // container empty. So the activity finishes instead. With two entries, the normal back
        // press pops back to the first.
        if (supportFragmentManager.backStackEntryCount == 1) {
            finish()
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The service is started on every onCreate, including when the activity is recreated.
        startService(Intent(this, LockService::class.java))

        setupViews()
        setupAds()

        RatingDialog(this, "").setMinRatingForStore(4)
            .launchCounted(3)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    /**
     * The dialog is cancelled, the native card destroyed, and both ad containers emptied before
     * super. This detaches the banner AdView and the card from this activity's layout.
     */
    override fun onDestroy() {
        dialog?.cancel()
        dialog = null

        adView?.destroy()

        ad_view_container.removeAllViews()
        nav_view.getHeaderView(0)
            .findViewById<FrameLayout>(R.id.ads_container)
            .removeAllViews()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Unhandled ids return false so the framework can process them.
        return when (item.itemId) {
            R.id.action_settings -> {
                openSettings()
                true
            }
            R.id.action_rate -> {
                RatingDialog(this, "").setMinRatingForStore(4)
                    .show()
                true
            }
            R.id.action_share -> {
                shareApp()
                true
            }
            else -> false
        }
    }

    override fun onPositiveClicked(view: View?) {
        when {
            // The branches are checked in order. If several tags are registered, usage access wins
            // over security, and security over overlay. If the usage-access screen cannot be
            // opened, a second prompt offers the security settings instead.
            fm.findFragmentByTag("dialog_usage_access") != null -> {
                val opened = startSafely(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))
                if (!opened) {
                    BaseAlertDialog.show(
                        fm,
                        "dialog_security_settings",
                        resources.getString(R.string.dialog_message_show_security_settings)
                    )
                }
            }
            fm.findFragmentByTag("dialog_security_settings") != null -> {
                startSafely(Intent(Settings.ACTION_SECURITY_SETTINGS))
            }
            fm.findFragmentByTag("dialog_overlay_permission") != null -> {
                // The package: URI points the overlay permission screen at this app rather than at
                // the list of all apps.
                startSafely(
                    Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:$packageName")
                    )
                )
            }
        }
    }

    override fun onNegativeClicked(view: View?) {}

    override fun onNeutralClicked(view: View?) {}

    override fun onResume() {
        super.onResume()

        // The check runs again on each resume. Once access is granted, a dialog still registered
        // under this tag is dismissed; otherwise the dialog is shown again.
        if (needsUsageAccessCheck()) {
            if (UsageAccessChecker.hasUsageAccess(this)) {
                val d = fm.findFragmentByTag("dialog_usage_access") as BaseAlertDialog?
                d?.dismiss()
            } else {
                BaseAlertDialog.show(
                    fm,
                    "dialog_usage_access",
                    resources.getString(R.string.dialog_message_allow_usage_access)
                )
            }
        }

        // The overlay check runs only on Android 10 (Q) and later. Below that the prompt is never
        // shown and any existing one is never dismissed here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (Settings.canDrawOverlays(this)) {
                val d =
                    fm.findFragmentByTag("dialog_overlay_permission") as BaseAlertDialog?
                d?.dismiss()
            } else {
                BaseAlertDialog.show(
                    fm,
                    "dialog_overlay_permission",
                    resources.getString(R.string.message_allow_permission)
                )
            }
        }

        // This reloads the interstitial on every resume. If AdLoader.initialize did not register
        // this unit id, the call does nothing.
        AdLoader.loadInterstitial(application, getString(R.string.ad_unit_id_interstitial))
    }
}
