// Stand-in for Google Mobile Ads' AdView: an empty FrameLayout that shows no ad and loads nothing
// from the network. loadAd records the request in MobileAds and reports the load to the
// AdListener at once.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public final class AdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        // The SDK throws when the ad size or ad unit id is unset; this records and reports the
        // load anyway.
        MobileAds.recordRequest(adUnitId);
        if (adListener != null) {
            adListener.onAdLoaded();
        }
    }

    public void destroy() {
        destroyed = true;
    }

    /** Stand-in record: whether destroy was called. */
    public boolean isDestroyed() {
        return destroyed;
    }
}
