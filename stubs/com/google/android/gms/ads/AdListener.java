// Stand-in for Google Mobile Ads' AdListener: the callback the stand-in AdView calls on load.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
