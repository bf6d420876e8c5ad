package app.ads

import android.app.Activity
import android.app.Application
import logging.Log
import m3.l_2
import m3.m_2
import sparrow.peter.applockapplicationlocker.utils.ads.AdLoader
import v3.a_2

class InterstitialLoader(private val adUnitId: String) {
    private var interstitialAd : a_2? = null
    private var loading: Boolean= false

    private fun setAd(c: a_2?) {
        interstitialAd = c
        interstitialAd?.c(true)
    }

    fun load(application: Application) {
        if (loading) {
            return
        }
        loading = true
        a_2.a(
            application, adUnitId, AdLoader.getAdRequest(), object : v3.b_2() {
                override fun b(interstitialAd: a_2) {
                    Log.debug("Ad was loaded.")
                    setAd(interstitialAd)
                    loading = false
                }

                override fun a(adError: m_2) {
                    Log.debug(adError.c())
                    setAd(null)
                    loading = false
                }
            })
    }

    fun show(application: Application, activity: Activity): Boolean {
        interstitialAd?.let {
            if (loading) { // load not finished
                Log.debug("ad is loading, not shown")
                return false
            } else {
                it.b(object : l_2() {
                    override fun b() {
                        Log.debug( "Ad was dismissed.")
                        setAd(null)
                        load(application)
                    }

                    override fun c(adError: m3.a_2) {
                        Log.debug("Ad failed to show.")

                        setAd(null)
                    }

                    override fun e() {
                        Log.debug( "Ad showed fullscreen content.")
                    }
                })
                it.d(activity)
                return true
            }
        }
        return false
    }
}
