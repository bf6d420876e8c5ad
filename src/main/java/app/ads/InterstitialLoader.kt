/*
 * Keeps at most one interstitial ready for a single ad unit. load starts a request unless one is
 * already pending, and its callback stores the ad, or clears it on failure, before resetting the
 * loading flag. show only displays a stored ad while no load is pending. Dismissing the ad clears
 * it and starts the next load, while a failed show only clears it. load has to be called at least
 * once before show can return true.
 */
package app.ads

import android.app.Activity
import android.app.Application
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import logging.AppLogger as Log
import sparrow.peter.applockapplicationlocker.utils.ads.AdLoader

class InterstitialLoader(private val adUnitId: String) {
    private var interstitialAd : InterstitialAd? = null
    private var loading: Boolean= false

    private fun setAd(ad: InterstitialAd?) {
        interstitialAd = ad
        interstitialAd?.setImmersiveMode(true)
    }

    fun load(application: Application) {
        // A call made while a request is pending is ignored, so requests never overlap.
        if (loading) {
            return
        }
        loading = true
        InterstitialAd.load(
            application, adUnitId, AdLoader.adRequest, object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    Log.debug("Ad was loaded.")
                    setAd(interstitialAd)
                    loading = false
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    Log.debug(adError.message)
                    setAd(null)
                    loading = false
                }
            })
    }

    fun show(application: Application, activity: Activity): Boolean {
        interstitialAd?.let {
            // An ad can still be held while a new load is pending, for instance after load was
            // called again following a success; it is not shown then.
            if (loading) { // load not finished
                Log.debug("ad is loading, not shown")
                return false
            } else {
                it.setFullScreenContentCallback(object : FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        Log.debug( "Ad was dismissed.")
                        setAd(null)
                        load(application)
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        Log.debug("Ad failed to show.")

                        // Nothing reloads here, so load must be called again before show can
                        // succeed.
                        setAd(null)
                    }

                    override fun onAdShowedFullScreenContent() {
                        Log.debug( "Ad showed fullscreen content.")
                    }
                })
                it.show(activity)
                return true
            }
        }
        // Reached when no ad is stored.
        return false
    }
}
