// Stand-in for Google Mobile Ads' NativeAd: an ad without content, handed out by the stand-in
// AdLoader.
package com.google.android.gms.ads.nativead;

public abstract class NativeAd {
    private boolean destroyed;

    public void destroy() {
        destroyed = true;
    }

    /** Stand-in record: whether destroy was called. */
    public boolean isDestroyed() {
        return destroyed;
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
