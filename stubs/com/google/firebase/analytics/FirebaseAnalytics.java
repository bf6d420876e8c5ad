// Stand-in for Firebase Analytics' FirebaseAnalytics: sends nothing, only records whether
// collection was switched on.
package com.google.firebase.analytics;

import android.content.Context;

public final class FirebaseAnalytics {
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    /**
     * Starts false, whereas Firebase Analytics collects by default.
     */
    private volatile boolean collectionEnabled;

    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    /** Stand-in record: the last value given to setAnalyticsCollectionEnabled. */
    public boolean isAnalyticsCollectionEnabled() {
        return collectionEnabled;
    }
}
