// Stand-in for the Google native-ads templates' TemplateView: a FrameLayout holding the template
// (a NativeAdView "native_ad_view" with a "headline" LinearLayout and a "body" TextView) that
// stays empty: it shows no ad, it only keeps the style and the ad it is given.
package com.google.android.ads.nativetemplates;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.bm.stone.peter.fingerprintpasscodeapplock.R;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

public final class TemplateView extends FrameLayout {
    private NativeTemplateStyle styles;
    private NativeAd nativeAd;

    public TemplateView(Context context) {
        super(context);
        addTemplate();
    }

    public TemplateView(Context context, AttributeSet attrs) {
        // Unlike the library's TemplateView, which inflates its template from the attributes in
        // this constructor, this one adds nothing here and leaves that to onFinishInflate.
        super(context, attrs);
    }

    /** Adds the template unless the layout already gave one as children. */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (findViewById(R.id.native_ad_view) == null) {
            addTemplate();
        }
    }

    private void addTemplate() {
        Context context = getContext();
        NativeAdView adView = new NativeAdView(context);
        adView.setId(R.id.native_ad_view);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        LinearLayout headline = new LinearLayout(context);
        headline.setId(R.id.headline);
        TextView body = new TextView(context);
        body.setId(R.id.body);
        content.addView(headline);
        content.addView(body);
        adView.addView(content);
        addView(adView);
    }

    public void setStyles(NativeTemplateStyle styles) {
        this.styles = styles;
    }

    public void setNativeAd(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }

    /** Stand-in record: the style last given to setStyles. */
    public NativeTemplateStyle getStyles() {
        return styles;
    }

    /** Stand-in record: the ad last given to setNativeAd. */
    public NativeAd getNativeAd() {
        return nativeAd;
    }
}
