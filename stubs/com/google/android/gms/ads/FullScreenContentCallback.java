// Stand-in for Google Mobile Ads' FullScreenContentCallback: what the stand-in interstitial and
// app-open ad report when they are shown.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
