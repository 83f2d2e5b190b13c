/*
 * Stand-in for the Adjust attribution SDK (com.adjust.sdk), which no registry here serves; not the
 * real SDK. It sends nothing: it logs under the tag "Adjust" what it is sent, so that a run shows
 * it, and drops events until it has been started.
 */
package com.adjust.sdk;

import android.util.Log;

public final class Adjust {
    private static final String TAG = "Adjust";
    private static AdjustConfig config;

    private Adjust() {
    }

    public static void onCreate(AdjustConfig adjustConfig) {
        // A second call replaces the config here; the real SDK keeps its first start.
        config = adjustConfig;
        Log.i(TAG, "start app " + config.appToken + " in " + config.environment);
    }

    public static void onResume() {
        Log.i(TAG, "resume");
    }

    public static void onPause() {
        Log.i(TAG, "pause");
    }

    public static void trackEvent(AdjustEvent event) {
        if (config == null) {
            Log.w(TAG, "not started, event dropped: " + event);
            return;
        }
        Log.i(TAG, "event " + event);
    }
}
