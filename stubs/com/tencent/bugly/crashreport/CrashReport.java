package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

/**
 * STAND-IN for the Bugly crash-report service, whose server can't be had here: the two calls the
 * app makes, logged and nothing sent.
 */
public class CrashReport {
    private static final String TAG = "CrashReport";

    public static void setIsDevelopmentDevice(Context context, boolean isDevelopmentDevice) {
        Log.i(TAG, "development device: " + isDevelopmentDevice);
    }

    public static void initCrashReport(Context context, String appId, boolean isDebug) {
        Log.i(TAG, "crash report started for " + appId + " (debug " + isDebug + ")");
    }
}
