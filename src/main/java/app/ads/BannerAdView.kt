package app.ads

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.View
import m3.g_2
import m3.i_2
import sparrow.peter.applockapplicationlocker.utils.ads.AdLoader
import kotlin.math.floor

class BannerAdView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null, defStyle: Int = 0): androidx.cardview.widget.CardView(ctx, attrs, defStyle) {
    private var adView:i_2? = null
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
        val adW = floor((width / displayMetrics.density).toDouble()).toInt()

        adUnitId?.let {
            adView = createAdView(it, adW)
            adView!!.b(AdLoader.getAdRequest())
            addView(adView)
        }
    }
    private fun createAdView(unitId:String, adSize:Int): i_2 {
        return i_2(context).apply {
            setAdUnitId(unitId)
            setAdSize(g_2.b(context, adSize))
        }
    }

    fun destroy() {
        adView?.a()
    }
}
