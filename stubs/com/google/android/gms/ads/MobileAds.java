// Stand-in for Google Mobile Ads' MobileAds: no SDK, no network. It records that it was
// initialized, the request configuration, every ad load asked of the stand-in ads and every
// interstitial and app-open ad shown, so a test can see them.
package com.google.android.gms.ads;

import android.content.Context;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MobileAds {
    private static volatile boolean initialized;
    private static volatile RequestConfiguration requestConfiguration =
            new RequestConfiguration.Builder().build();
    /**
     * These static lists only grow: no method here removes an entry, so records last for the whole
     * process.
     */
    private static final List<String> requestedAdUnitIds = new CopyOnWriteArrayList<>();
    private static final List<String> shownInterstitials = new CopyOnWriteArrayList<>();
    private static final List<String> shownAppOpenAds = new CopyOnWriteArrayList<>();

    private MobileAds() {
    }

    public static void initialize(Context context) {
        initialized = true;
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        requestConfiguration = configuration;
    }

    public static RequestConfiguration getRequestConfiguration() {
        return requestConfiguration;
    }

    /** Stand-in record: whether initialize was called. */
    public static boolean isInitialized() {
        return initialized;
    }

    /** Stand-in record: the ad unit id of every load asked (banner, interstitial, native), in order. */
    public static List<String> getRequestedAdUnitIds() {
        return Collections.unmodifiableList(requestedAdUnitIds);
    }

    /** Stand-in record: the ad unit id of every interstitial shown, in order. */
    public static List<String> getShownInterstitials() {
        return Collections.unmodifiableList(shownInterstitials);
    }

    /** Stand-in record: the ad unit id of every app-open ad shown, in order. */
    public static List<String> getShownAppOpenAds() {
        return Collections.unmodifiableList(shownAppOpenAds);
    }

    /** Called by the stand-in ads when a load is asked. */
    public static void recordRequest(String adUnitId) {
        // String.valueOf records a null id as the text null.
        requestedAdUnitIds.add(String.valueOf(adUnitId));
    }

    /** Called by the stand-in interstitial when it is shown. */
    public static void recordShownInterstitial(String adUnitId) {
        shownInterstitials.add(String.valueOf(adUnitId));
    }

    /** Called by the stand-in app-open ad when it is shown. */
    public static void recordShownAppOpenAd(String adUnitId) {
        shownAppOpenAds.add(String.valueOf(adUnitId));
    }
}
