/*
 * Stand-in for the Tune (MobileAppTracker) attribution SDK (com.mobileapptracker), which no
 * registry here serves; not the real SDK. It sends nothing: it logs under the tag
 * "MobileAppTracker" what it is sent, so that a run shows it. There is an instance only after init.
 */
package com.mobileapptracker;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class MobileAppTracker {
    private static final String TAG = "MobileAppTracker";
    private static MobileAppTracker instance;

    private final String advertiserId;
    private String userId;

    private MobileAppTracker(String advertiserId) {
        this.advertiserId = advertiserId;
    }

    /**
     * The conversion key is ignored in this stub, unlike the Tune SDK, which uses it with the
     * advertiser id for the measurements it sends.
     */
    public static MobileAppTracker init(Context context, String advertiserId, String conversionKey) {
        instance = new MobileAppTracker(advertiserId);
        Log.i(TAG, "start advertiser " + advertiserId);
        return instance;
    }

    public static MobileAppTracker getInstance() {
        return instance;
    }

    public void setFacebookEventLogging(boolean logging, Context context, boolean limitUsage) {
        Log.i(TAG, "facebook event logging " + logging);
    }

    public void setDebugMode(boolean debug) {
        Log.i(TAG, "debug mode " + debug);
    }

    public void setAllowDuplicates(boolean allow) {
        Log.i(TAG, "allow duplicates " + allow);
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setReferralSources(Activity activity) {
        Log.i(TAG, "referral sources of " + activity.getLocalClassName());
    }

    public void measureSession() {
        Log.i(TAG, "session of advertiser " + advertiserId);
    }

    public void measureEvent(String eventName) {
        measureEvent(new MATEvent(eventName));
    }

    public void measureEvent(MATEvent event) {
        Log.i(TAG, "event " + event + " user " + userId);
    }
}
