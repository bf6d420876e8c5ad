/*
 * Shows an adaptive anchored banner inside a card with a black background. Loading is posted so
 * that it runs after layout, when the card's pixel width is known, and that width sizes the
 * banner. adUnitId must be set before the posted load runs, or no banner is created; destroy
 * releases the banner.
 */
package app.ads

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.View
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import sparrow.peter.applockapplicationlocker.utils.ads.AdLoader
import kotlin.math.floor

class BannerAdView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null, defStyle: Int = 0): androidx.cardview.widget.CardView(ctx, attrs, defStyle) {
    private var adView:AdView? = null
    var adUnitId:String? = null
    val viewCache = mutableMapOf<Int, View>()

    init {
        setBackgroundColor(Color.BLACK)
        post {
            loadAd()
        }
    }

    private fun loadAd() {
        val displayMetrics: DisplayMetrics = context.resources.displayMetrics
        // Pixels become whole dp, e.g. 1080 px at density 2.75 gives 392.7, floored to 392.
        val adW = floor((width / displayMetrics.density).toDouble()).toInt()

        adUnitId?.let {
            adView = createAdView(it, adW)
            adView!!.loadAd(AdLoader.adRequest)
            addView(adView)
        }
    }
    private fun createAdView(unitId:String, adSize:Int): AdView {
        return AdView(context).apply {
            setAdUnitId(unitId)
            setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adSize))
        }
    }

    fun destroy() {
        adView?.destroy()
    }
}
