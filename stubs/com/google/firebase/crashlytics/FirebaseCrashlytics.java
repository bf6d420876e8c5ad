// Stand-in for Firebase Crashlytics' FirebaseCrashlytics: reports nothing, only records the
// exceptions and custom keys it is given and whether collection was switched on.
package com.google.firebase.crashlytics;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private final List<Throwable> recordedExceptions = new CopyOnWriteArrayList<>();
    private final Map<String, String> customKeys = new ConcurrentHashMap<>();
    /**
     * Starts false, whereas Crashlytics collects by default.
     */
    private volatile boolean collectionEnabled;

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        // Kept only in memory; Crashlytics keeps this setting across app launches.
        collectionEnabled = enabled;
    }

    public void recordException(Throwable throwable) {
        recordedExceptions.add(throwable);
    }

    public void setCustomKey(String key, String value) {
        customKeys.put(key, value);
    }

    /** Stand-in record: the last value given to setCrashlyticsCollectionEnabled. */
    public boolean isCrashlyticsCollectionEnabled() {
        return collectionEnabled;
    }

    /** Stand-in record: every exception given to recordException, oldest first. */
    public List<Throwable> getRecordedExceptions() {
        return Collections.unmodifiableList(recordedExceptions);
    }

    /** Stand-in record: the custom keys with their last values. */
    public Map<String, String> getCustomKeys() {
        return Collections.unmodifiableMap(customKeys);
    }
}
