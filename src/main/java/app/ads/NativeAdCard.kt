/*
 * Shows a native ad in a template layout inflated into this frame. loadAd colours the headline, ad
 * view and body text, then builds a loader with video options. When an ad arrives, onAdLoaded
 * keeps it and hands it, with the background style, to the template view. findCachedView memoizes
 * view lookups by id. destroy releases the ad and clears the views, and a NullPointerException
 * along the way is logged and reported to Crashlytics.
 */
package app.ads

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.app.bm.stone.peter.fingerprintpasscodeapplock.R
import com.google.android.ads.nativetemplates.NativeTemplateStyle
import com.google.android.ads.nativetemplates.TemplateView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import logging.AppLogger as Log
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.VideoOptions
import views.ViewIds

class NativeAdCard @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null, defStyle: Int = 0): FrameLayout(ctx, attrs, defStyle) {
    private var nativeAd: NativeAd? = null
    val viewCache = mutableMapOf<Int, View>()
    private val backgroundColor:Int
    private val backgroundDrawable:ColorDrawable
    private val bodyTextColor:Int
    private val adStyles:NativeTemplateStyle
    /**
     * Reads and writes go straight to nativeAd, so setting it does not update the template view.
     */
    var ad: NativeAd? get() = nativeAd
        set(value) {
            nativeAd = value
        }

    init {
        LayoutInflater.from(ctx).inflate(R.layout.template_view, this, true)
        backgroundColor = resources.getColor(R.color.colorNativeAdBackground)
        backgroundDrawable = ColorDrawable(backgroundColor)
        bodyTextColor = Color.parseColor("#808080")
        adStyles = NativeTemplateStyle.Builder().withMainBackgroundColor(backgroundDrawable).build()
    }

    fun loadAd(adUnitId:String, adRequest: AdRequest, startMuted:Boolean = true, listener:AdListener? = null) {
        // The headline lookup acts as a guard: once the layout's views are gone, for example after
        // destroy removed them, nothing is styled or requested.
        findViewById<LinearLayout?>(R.id.headline)?.let {

            findViewById<LinearLayout>(R.id.headline).setBackgroundColor(backgroundColor)
            findViewById<NativeAdView>(R.id.native_ad_view).setBackgroundColor(backgroundColor)
            findViewById<TextView>(R.id.body).setTextColor(bodyTextColor)

            val videoOptions = VideoOptions.Builder().setStartMuted(startMuted).build()
            val adOptions = NativeAdOptions.Builder().setVideoOptions(videoOptions).build()

            val builder =
                com.google.android.gms.ads.AdLoader.Builder(context, adUnitId).forNativeAd { loadedAd: NativeAd -> onAdLoaded(loadedAd) }.withNativeAdOptions(adOptions)
            // The listener is attached only when one is given.
            listener?.let { builder.withAdListener(it) }

            val adLoader = builder.build()
            adLoader.loadAd(adRequest)
        }

    }

    private fun onAdLoaded(nativeAd: NativeAd) {
        // The ad is kept so that destroy can release it; styles are applied before the ad is
        // handed to the template.
        this.nativeAd = nativeAd
        (findCachedView(ViewIds.templateView) as TemplateView).setStyles(adStyles)
        (findCachedView(ViewIds.templateView) as TemplateView).setNativeAd(nativeAd)
    }

    fun destroy() {
        try {
            Log.debug("try destroying native ad")
            nativeAd?.let {
                it.destroy()
                nativeAd = null
            }
            (findCachedView(ViewIds.templateView) as TemplateView).removeAllViews()

            removeAllViews()
        } catch (e:NullPointerException) {
            Log.error(e)
            FirebaseCrashlytics.getInstance().recordException(e)
        }

    }

    fun findCachedView(id:Int):View? {
        // Only non-null results are cached, so an id that is not found is looked up again on every
        // call.
        if (viewCache[id] != null) return viewCache[id]

        val view = findViewById<View?>(id)
        view?.let {viewCache[id] = view}

        return view
    }
}
