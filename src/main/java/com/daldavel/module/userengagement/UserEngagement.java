package com.daldavel.module.userengagement;

import android.app.Activity;

import com.daldavel.module.manager.NetworkTimeoutProperties;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Processes user engagement schemes into JSON events and consumes coupons.
 */
public class UserEngagement {
    /**
     * Static and shared by the single instance; each getInstance call overwrites it, so the last
     * activity passed is the one events and coupon callbacks use.
     */
    private static Activity activity = null;
    private static UserEngagement instance = new UserEngagement();

    private UserEngagementEventCB ueecb = null;
    private UserEngagementCouponCB ueccb = null;

    private ArrayList<UserEngagementEvent> uees = new ArrayList<UserEngagementEvent>();

    private UserEngagement() {
    }

    public static Activity getActivity() {
        return UserEngagement.activity;
    }

    /**
     * @param a The reference of current activity object
     */
    public static UserEngagement getInstance(Activity a) {
        // Must be set before any event is parsed, because UserEngagementEvent checks the scheme
        // against this activity's package name.
        UserEngagement.activity = a;
        NetworkTimeoutProperties.setContext(UserEngagement.activity);
        return UserEngagement.instance;
    }

    /**
     * @param uee UserEngagementEvent object for event
     * @return Event scheme object or null when the event was not processed successfully.
     */
    private String makeEvent(UserEngagementEvent uee) {
        JSONArray jsonArray = new JSONArray();
        String result = null;

        try {
            // Events whose parse failed are not serialized; the caller reports them through
            // onFailedWithScheme with their own result instead.
            if (uee.getUEPR() == UserEngagementProcessResult.UserEngagementProcessResultOK) {
                JSONObject temp = new JSONObject();
                temp.put("index", 0);
                temp.put("event", uee.getJSON());

                // A single event is always wrapped as index 0, so the output has the same
                // {"events":[...]} shape as makeEvents.
                jsonArray.put(0, temp);
            } else {
                return result;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Assumes an event callback is set; sendCallback only reaches here after resolving
            // one.
            this.ueecb.onFailedWithScheme(UserEngagementProcessResult.UserEngagementProcessResultInvalidJsonFormat);

            return result;
        }

        JSONObject resultObject = new JSONObject();

        try {
            resultObject.put("events", jsonArray);
            result = resultObject.toString();

            return result;
        } catch (JSONException e) {
            e.printStackTrace();
            this.ueecb.onFailedWithScheme(UserEngagementProcessResult.UserEngagementProcessResultInvalidJsonFormat);
        }

        return result;
    }

    private String makeEvents() {
        JSONArray jsonArray = new JSONArray();
        String result = null;
        int index = 0;

        // Failed events are skipped and do not consume an index, so indices stay contiguous from 0
        // across the events that were serialized.
        for (Iterator<UserEngagementEvent> i = uees.iterator(); i.hasNext(); ) {
            try {
                UserEngagementEvent uee = (UserEngagementEvent) i.next();

                if (uee.getUEPR() == UserEngagementProcessResult.UserEngagementProcessResultOK) {
                    JSONObject temp = new JSONObject();
                    temp.put("index", index);
                    temp.put("event", uee.getJSON());

                    jsonArray.put(index, temp);

                    ++index;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        JSONObject resultObject = new JSONObject();

        try {
            // Every queued event is dropped here, including failed ones that were never reported,
            // so a second call returns an empty array.
            uees.clear();
            resultObject.put("events", jsonArray);
            result = resultObject.toString();
            return result;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * @param scheme The event scheme
     * @param callback The callback after event processing
     * @return Always false.
     */
    private boolean processEngagementScheme(String scheme, UserEngagementEventCB callback, Object cookie) {
        try {
            // Parse errors never throw out of the constructor; they are recorded in the event's
            // result and reported through the callback.
            UserEngagementEvent uee = new UserEngagementEvent(activity, scheme);
            uees.add(uee);

            // With no callback and no stored one, the event stays queued until setCallback or
            // getReceivedEvents picks it up.
            sendCallback(callback);

            uee.getUEPR();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
        }

        return false;
    }

    private void sendCallback() {
        this.sendCallback(null);
    }

    /**
     * Drains the queue in insertion order, removing each event after its callback so a callback
     * that throws leaves the rest queued.
     */
    private void sendCallback(UserEngagementEventCB callback) {
        if (callback == null) {
            if (ueecb == null) return;
            else callback = ueecb;
        }

        while (!uees.isEmpty()) {
            UserEngagementEvent uee = (UserEngagementEvent) uees.get(0);
            String result = makeEvent(uee);

            if (result != null) {
                callback.onReceiveEvent(result);
            } else {
                callback.onFailedWithScheme(uee.getUEPR());
            }

            uees.remove(0);
        }
    }

    private void sendCallbackForCoupon(Object o) {
        try {
            JSONObject user = new JSONObject((String) o);

            final String code = user.getString("code");
            final String msg = user.getString("msg");

            if (this.ueccb != null) {
                // The result is delivered on the UI thread because consumeCoupon runs the request
                // on a worker thread.
                this.activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // A code the enum does not know maps to UserEngagementCouponResultError
                        // through valueOf.
                        ueccb.onConsumeCouponCompleted(UserEngagementCouponResult.valueOf(Integer.valueOf(code)), msg);
                    }
                });
            }
        } catch (Exception e) {
            // Reached when the response is null or not JSON with "code" and "msg", for example
            // after every retry failed; reported on the UI thread like a server answer.
            e.printStackTrace();
            if (this.ueccb != null) {
                this.activity.runOnUiThread(new Runnable() {
                    public void run() {
                        ueccb.onConsumeCouponCompleted(UserEngagementCouponResult.UserEngagementCouponResultNetworkError, "Coupon result error.");
                    }
                });
            }
        }
    }

    /**
     * Consume the game reward code.
     *
     * @param coupon   UserEngagementCoupon object
     * @param callback The callback after coupon consume
     */
    public boolean consumeCoupon(final UserEngagementCoupon coupon, UserEngagementCouponCB callback) {
        // Only one coupon callback is kept; starting a second consume before the first finishes
        // sends both results to the newer callback.
        this.ueccb = callback;

        new Thread() {
            public void run() {
                Object o = coupon.consume();
                sendCallbackForCoupon(o);
            }
        }.start();

        // The network result arrives later through the callback; the return value says nothing
        // about it.
        return true;
    }

    /**
     * Get Received Event Parameter string
     *
     * @return The received events in string.
     */
    public String getReceivedEvents() {
        return this.makeEvents();
    }

    /**
     * Process event. The event will receive via callback on completed processing.
     *
     * @param scheme   The event scheme
     * @param callback The callback after event processing
     */
    public void processEngagementScheme(String scheme, UserEngagementEventCB callback) {
        this.processEngagementScheme(scheme, callback, null);
    }

    public boolean processEngagementScheme(String scheme) {
        return this.processEngagementScheme(scheme, null, null);
    }

    public void setCallback(UserEngagementEventCB callback) {
        // Setting the callback immediately flushes any events queued while no callback was set.
        this.ueecb = callback;
        sendCallback();
    }
}
