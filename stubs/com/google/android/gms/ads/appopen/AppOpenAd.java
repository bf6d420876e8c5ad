// Stand-in for Google Mobile Ads' AppOpenAd: shows nothing and loads nothing from the network.
// load records the request in MobileAds and reports a loaded ad at once; show records the showing
// in MobileAds and reports the ad shown and then dismissed, as if the user closed it.
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;

public abstract class AppOpenAd {
    private final String adUnitId;
    private FullScreenContentCallback fullScreenContentCallback;

    private AppOpenAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static void load(Context context, String adUnitId, AdRequest adRequest,
                            AppOpenAdLoadCallback loadCallback) {
        MobileAds.recordRequest(adUnitId);
        // Runs before load returns; the SDK calls back later.
        loadCallback.onAdLoaded(new AppOpenAd(adUnitId) {
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.fullScreenContentCallback = callback;
    }

    public void show(Activity activity) {
        MobileAds.recordShownAppOpenAd(adUnitId);
        FullScreenContentCallback callback = fullScreenContentCallback;
        if (callback != null) {
            // Both run before show returns; the SDK calls them as the ad appears and later closes.
            callback.onAdShowedFullScreenContent();
            callback.onAdDismissedFullScreenContent();
        }
    }

    /** How AppOpenAd.load reports. */
    public abstract static class AppOpenAdLoadCallback {
        public void onAdLoaded(AppOpenAd appOpenAd) {
        }

        public void onAdFailedToLoad(LoadAdError loadAdError) {
        }
    }
}
