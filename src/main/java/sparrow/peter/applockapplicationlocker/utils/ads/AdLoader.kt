package sparrow.peter.applockapplicationlocker.utils.ads

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.core.view.doOnPreDraw
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import ads.AppOpenManager
import app.ads.InterstitialLoader
import app.ads.NativeAdCard
import app.system.ServiceLocator
import com.app.bm.stone.peter.fingerprintpasscodeapplock.R
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import config.BuildConfig
import java.lang.ref.WeakReference

/**
 * Process-wide singleton holding one InterstitialLoader per unit id listed in
 * R.array.interstitial_ads.
 */
object AdLoader : LifecycleObserver, Application.ActivityLifecycleCallbacks {

    val adRequest: AdRequest = AdRequest.Builder().build()
    private val interstitialAds: MutableMap<String, InterstitialLoader> = mutableMapOf()

    private lateinit var appOpenAdManager: AppOpenManager
    private var currentActivity: WeakReference<Activity>? = null

    private fun computeAdSize(container: FrameLayout): AdSize {
        // Determine the screen width (less decorations) to use for the ad width.
        val displayMetrics = DisplayMetrics()
        val windowManager: WindowManager = ServiceLocator[Context.WINDOW_SERVICE]
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        // The container width is 0 before layout, so the full display width is used. For example,
        // 1080 px at density 2.625 gives an ad width of 411 dp.
        val widthPixels: Float = if (container.width.toFloat() == 0f) {
            displayMetrics.widthPixels.toFloat()
        } else {
            container.width.toFloat()
        }
        val density: Float = displayMetrics.density
        val adWidth = (widthPixels / density).toInt()

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(container.context, adWidth)
    }

    /**
     * Must run before loadInterstitial or showInterstitialAd. Until then the map is empty, so
     * those calls do nothing or return false. A unit id listed twice keeps only the later loader.
     */
    fun initialize(application: Application) {
        MobileAds.initialize(application)

        val testDeviceIds = BuildConfig.testDeviceIds.asList()
        val configuration =
            RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build()
        MobileAds.setRequestConfiguration(configuration)

        val units = application.resources.getStringArray(R.array.interstitial_ads)
        units.forEach { unitId ->
            val loader = InterstitialLoader(adUnitId = unitId)
            loader.load(application)

            interstitialAds[unitId] = loader
        }

        appOpenAdManager = AppOpenManager()
        application.registerActivityLifecycleCallbacks(this)
    }

    fun loadInterstitial(application: Application, adUnitId: String) {
        interstitialAds[adUnitId]?.load(application)
    }

    fun loadBanner(container: FrameLayout) {
        val adView = AdView(container.context.applicationContext)
        adView.adUnitId = adView.context.getString(R.string.ad_unit_id_banner)

        val adSize = computeAdSize(container)
        adView.setAdSize(adSize)

        // The listener holds the banner and container only weakly. The banner is added to the
        // container only after the listener's onAdLoaded() callback. It is first detached from any previous
        // parent, because a view can have only one parent.
        val bannerRef = WeakReference(adView)
        val containerRef = WeakReference<FrameLayout>(container)
        adView.adListener = object : AdListener() {
            override fun onAdLoaded() {
                bannerRef.get()?.let { ad ->
                    (ad.parent as? ViewGroup)?.removeView(ad)
                    containerRef.get()
                        ?.addView(ad)
                }
            }
        }
        adView.loadAd(adRequest)
    }

    fun createNativeAdView(
        layout: FrameLayout,
        adUnitId: String,
        waitUntilLoaded: Boolean = true,
    ): NativeAdCard {
        // The card is built with the application context, not the activity context.
        val context = layout.context.applicationContext

        val card = NativeAdCard(context)
        // The card is added at once, but its load waits for the layout's next pre-draw.
        layout.doOnPreDraw {
            card.loadAd(adUnitId, adRequest, waitUntilLoaded)
        }
        layout.addView(card)
        return card
    }

    /**
     * Returns false when no loader is registered for adUnitId.
     */
    fun showInterstitialAd(activity: Activity, adUnitId: String): Boolean {
        return interstitialAds[adUnitId]
            ?.show(activity.application, activity)
            ?: false
    }

    /**
     * LifecycleObserver method that shows the app open ad when the app moves to foreground.
     */
    @Suppress("NewApi")
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onMoveToForeground() {
        // Show the ad (if available) when the app moves to foreground.
        currentActivity?.get()
            ?.let { activity ->
                appOpenAdManager.showAdIfAvailable(activity)
            }
    }

    override fun onActivityCreated(
        activity: Activity,
        savedInstanceState: Bundle?
    ) {
    }

    /**
     * appOpenAdManager is lateinit and must be assigned before any activity starts, otherwise this
     * throws. It is asked on every activity start, not only when the app comes to the foreground.
     */
    override fun onActivityStarted(activity: Activity) {
        appOpenAdManager.showAdIfAvailable(activity)
    }

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivitySaveInstanceState(
        activity: Activity,
        outState: Bundle
    ) {
    }

    override fun onActivityDestroyed(activity: Activity) {}
}
