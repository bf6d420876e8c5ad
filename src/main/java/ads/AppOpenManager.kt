/*
 * Keeps at most one loaded app-open ad and shows it from showAdIfAvailable. A call that finds no
 * ad starts a load and shows nothing, so the ad appears on a later call. The loading flag allows
 * one request in flight, and showing blocks a second show while one is on screen. A dismissed ad
 * is dropped and a new one loaded; one that failed to show is only dropped, and the next call
 * loads again.
 */
package ads

import android.app.Activity
import com.app.bm.stone.peter.fingerprintpasscodeapplock.R
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import logging.AppLogger
import sparrow.peter.applockapplicationlocker.utils.ads.AdLoader

/**
 * Shows an app-open ad of R.string.ad_unit_id_app_open on activity start when one is loaded and
 * none is being shown; when none is loaded, it loads one for a later start.
 */
class AppOpenManager {
    private var appOpenAd: AppOpenAd? = null
    private var loading = false
    private var showing = false

    private fun load(activity: Activity) {
        // Only one load runs at a time; both callbacks clear the flag whatever the outcome.
        if (loading) {
            return
        }
        loading = true
        val adUnitId = activity.getString(R.string.ad_unit_id_app_open)
        AppOpenAd.load(
            activity.application, adUnitId, AdLoader.adRequest, object : AppOpenAd.AppOpenAdLoadCallback() {
                override fun onAdLoaded(appOpenAd: AppOpenAd) {
                    AppLogger.debug("App open ad was loaded.")
                    this@AppOpenManager.appOpenAd = appOpenAd
                    loading = false
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    AppLogger.debug(loadAdError.message)
                    loading = false
                }
            })
    }

    fun showAdIfAvailable(activity: Activity) {
        val ad = appOpenAd
        if (ad == null) {
            load(activity)
            return
        }
        if (showing) {
            return
        }
        // The callback is set before show so that dismissal or failure resets the state.
        ad.setFullScreenContentCallback(object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                AppLogger.debug("App open ad was dismissed.")
                appOpenAd = null
                showing = false
                load(activity)
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                AppLogger.debug("App open ad failed to show.")
                appOpenAd = null
                showing = false
            }
        })
        showing = true
        ad.show(activity)
    }
}
