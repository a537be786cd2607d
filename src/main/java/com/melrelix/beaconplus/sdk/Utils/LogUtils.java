/*
 * Android error-log wrappers: e(msg) uses the SDK's fixed tag, e(tag, msg) the caller's tag.
 */
package com.melrelix.beaconplus.sdk.Utils;

import android.util.Log;

public final class LogUtils {

    private static final String TAG = "BeaconPlusSDK";

    private LogUtils() {
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
