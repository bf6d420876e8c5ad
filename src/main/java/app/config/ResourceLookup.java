/*
 * Resolves an application id through string resources, and pairs keys with values held in parallel
 * arrays.
 */
package app.config;

import android.content.Context;
import android.text.TextUtils;

import app.util.Preconditions;

public final class ResourceLookup {
    public static String getAppId(Context ctx, String pkgName, String key) {
        Preconditions.checkNotNull(ctx);
        // A null or zero-length key, as judged by TextUtils.isEmpty, is replaced by the default
        // app id before the resource lookup.
        key = TextUtils.isEmpty(key) ? StringResources.getDefaultAppId(ctx) : key;
        return StringResources.lookup("google_app_id", ctx.getResources(), key);
    }

    public static String findValueByKey(String key, String[] keys, String[] values) {
        Preconditions.checkNotNull(keys);
        Preconditions.checkNotNull(values);
        // Entries past the shorter array are ignored, so with three keys and two values only the
        // first two pairs are searched.
        int len = Math.min(keys.length, values.length);
        for (int i = 0 ; i < len ; i++) {
            // A null key matches a null entry, and with duplicate keys the first match wins.
            if ((key == null && keys[i] == null) || (key != null && key.equals(keys[i]))) {
                return values[i];
            }
        }
        // A null result means either no key matched or the matched value itself was null.
        return null;
    }
}
