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
import com.google.android.ads.nativetemplates.TemplateView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import logging.Log
import m3.c_2
import m3.f_2
import m3.v_2
import views.ViewIds

class NativeAdCard @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null, defStyle: Int = 0): FrameLayout(ctx, attrs, defStyle) {
    private var nativeAd: NativeAd? = null
    val viewCache = mutableMapOf<Int, View>()
    private val backgroundColor:Int
    private val backgroundDrawable:ColorDrawable
    private val bodyTextColor:Int
    private val adStyles:y2.a_2
    var ad: NativeAd? get() = nativeAd
        set(value) {
            nativeAd = value
        }

    init {
        LayoutInflater.from(ctx).inflate(R.layout.template_view, this, true)
        backgroundColor = resources.getColor(R.color.colorNativeAdBackground)
        backgroundDrawable = ColorDrawable(backgroundColor)
        bodyTextColor = Color.parseColor("#808080")
        adStyles = y2.a_2.a_3().b(backgroundDrawable).a()
    }

    fun loadAd(adUnitId:String, adRequest: f_2, startMuted:Boolean = true, listener:c_2? = null) {
        findViewById<LinearLayout?>(R.id.headline)?.let {

            findViewById<LinearLayout>(R.id.headline).setBackgroundColor(backgroundColor)
            findViewById<NativeAdView>(R.id.native_ad_view).setBackgroundColor(backgroundColor)
            findViewById<TextView>(R.id.body).setTextColor(bodyTextColor)

            val videoOptions = v_2.a_2().b(startMuted).a()
            val adOptions = z3.b_2.a_2().g(videoOptions).a()

            val builder =
                m3.e_2.a_2(context, adUnitId).c { loadedAd: NativeAd -> onAdLoaded(loadedAd) }.g(adOptions)
            listener?.let { builder.e(it) }

            val adLoader = builder.a()
            adLoader.a(adRequest)
        }

    }

    private fun onAdLoaded(nativeAd: NativeAd) {
        this.nativeAd = nativeAd
        (findCachedView(ViewIds.templateView) as TemplateView).setStyles(adStyles)
        (findCachedView(ViewIds.templateView) as TemplateView).setNativeAd(nativeAd)
    }

    fun destroy() {
        try {
            Log.debug("try destroying native ad")
            nativeAd?.let {
                it.a()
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
        if (viewCache[id] != null) return viewCache[id]

        val view = findViewById<View?>(id)
        view?.let {viewCache[id] = view}

        return view
    }
}
