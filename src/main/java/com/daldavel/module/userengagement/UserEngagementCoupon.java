/*
 * Holds the values of one coupon request, encodes them as a form body and posts it through the
 * shared UserEngagementNetwork, handing back the raw response. The constructor only stores its
 * arguments and fetches the network singleton. consume builds the body anew on each call and
 * blocks until processNetwork returns, which is why consumeCoupon runs it on a new thread. The
 * result is the response text, or null when the request failed.
 */
package com.daldavel.module.userengagement;

import android.net.Uri;

/**
 * The class for coupon consumption.
 */
public class UserEngagementCoupon implements UserEngagementNetworkInterface {

    private String mCouponCode;
    private String mLanguageCode;
    private String mVid;
    private String mUid;
    private String mDid;
    private String mEtc;
    private String mPackageName;
    private String mTimeStamp;
    private UserEngagementCouponPlatformType mPlatform;
    /**
     * Selects the URL: processNetwork stores it on the Consume_Coupon constant and reads the
     * matching address back.
     */
    private UserEngagementNetwork.UserEngagementServerType mServerType;
    private UserEngagementNetwork network;

    /**
     * @param coupon_platform UserEngagementCouponPlatformType object
     * @param server_type     The coupon server type
     * @param coupon_code     The coupon code
     * @param language_code   The code for Language
     * @param vid             The vid value
     * @param uid             The uid value
     * @param did             The device id
     * @param etc             Extra value
     * @param time_stamp      Timestamp
     * @param package_name    Package_name
     */
    public UserEngagementCoupon(UserEngagementCouponPlatformType coupon_platform,
                                UserEngagementNetwork.UserEngagementServerType server_type,
                                String coupon_code,
                                String language_code,
                                String vid,
                                String uid,
                                String did,
                                String etc,
                                String time_stamp,
                                String package_name) {
        this.mPlatform = coupon_platform;
        this.mServerType = server_type;
        this.mCouponCode = coupon_code;
        this.mLanguageCode = language_code;
        this.mVid = vid;
        this.mUid = uid;
        this.mDid = did;
        this.mEtc = etc;
        this.mTimeStamp = time_stamp;
        this.mPackageName = package_name;
        this.network = UserEngagementNetwork.getInstance();
    }

    /**
     * Uri.Builder percent-encodes each key and value, and getEncodedQuery joins them with & and no
     * leading ?, so lang "en" and coupon "A B" start the body as lang=en&coupon=A%20B.
     */
    private String setPostDatas() {
        String post_datas =
                new Uri.Builder()
                        .appendQueryParameter("lang", this.mLanguageCode)
                        .appendQueryParameter("coupon", this.mCouponCode)
                        .appendQueryParameter("platform", this.mPlatform.toString())
                        .appendQueryParameter("h", this.mUid)
                        .appendQueryParameter("k", this.mVid)
                        .appendQueryParameter("appid", this.mPackageName)
                        .appendQueryParameter("did", this.mDid)
                        .appendQueryParameter("etc", this.mEtc)
                        .appendQueryParameter("dummy", this.mTimeStamp)
                        .build().getEncodedQuery();
        return post_datas;
    }

    protected Object consume() {
        String post_dats = this.setPostDatas();
        // Typed Object, but the value is the response String or null; the caller casts it to
        // String and parses it as JSON.
        return network.processNetwork(post_dats, UserEngagementNetworkType.Consume_Coupon, this.mServerType);
    }
}
