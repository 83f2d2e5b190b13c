/*
 * Stand-in for the PartyTrack attribution SDK (it.partytrack.sdk), which no registry here serves;
 * not the real SDK. It sends nothing: it logs under the tag "PartyTrack" what it is sent, so that a
 * run shows it, and drops events until it has been started.
 */
package it.partytrack.sdk;

import android.content.Context;
import android.util.Log;

public final class Track {
    private static final String TAG = "PartyTrack";
    private static int appId;

    private Track() {
    }

    public static void setDebugMode(boolean debug) {
        Log.i(TAG, "debug mode " + debug);
    }

    public static void disableAdvertisementOptimize() {
        Log.i(TAG, "advertisement optimize off");
    }

    /**
     * The app key is ignored in this stub, unlike the PartyTrack SDK, which uses it with the app
     * id when it starts.
     */
    public static void start(Context context, int app, String appKey) {
        appId = app;
        Log.i(TAG, "start app " + app);
    }

    public static void event(String name) {
        send("event " + name);
    }

    public static void payment(String itemName, float price, String currency, int count) {
        send("payment " + count + " x " + itemName + " " + price + " " + currency);
    }

    private static void send(String what) {
        if (appId == 0) {
            Log.w(TAG, "not started, dropped: " + what);
        } else {
            Log.i(TAG, what);
        }
    }
}
