// Stand-in for Google Mobile Ads' InterstitialAd: shows nothing and loads nothing from the
// network. load records the request in MobileAds and reports a loaded ad at once; show records the
// showing in MobileAds and reports the ad shown and then dismissed, as if the user closed it.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.MobileAds;

public abstract class InterstitialAd {
    private final String adUnitId;
    private FullScreenContentCallback fullScreenContentCallback;
    private boolean immersiveMode;

    private InterstitialAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static void load(Context context, String adUnitId, AdRequest adRequest,
                            InterstitialAdLoadCallback loadCallback) {
        MobileAds.recordRequest(adUnitId);
        // Runs before load returns; the SDK delivers the ad later.
        loadCallback.onAdLoaded(new InterstitialAd(adUnitId) {
        });
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.fullScreenContentCallback = callback;
    }

    public void setImmersiveMode(boolean immersiveMode) {
        this.immersiveMode = immersiveMode;
    }

    /** Stand-in record: the last value given to setImmersiveMode. */
    public boolean isImmersiveMode() {
        return immersiveMode;
    }

    public void show(Activity activity) {
        MobileAds.recordShownInterstitial(adUnitId);
        FullScreenContentCallback callback = fullScreenContentCallback;
        if (callback != null) {
            // Both run inside show; the SDK calls them when the ad appears and when it is closed.
            callback.onAdShowedFullScreenContent();
            callback.onAdDismissedFullScreenContent();
        }
    }
}
