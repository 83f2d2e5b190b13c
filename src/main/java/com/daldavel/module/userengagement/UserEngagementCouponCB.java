/*
 * Implemented by the code that consumes a coupon; the result and the message arrive together in
 * one call.
 */
package com.daldavel.module.userengagement;

/**
 * Receives, on the UI thread, the coupon server's answer to a coupon.
 */
public interface UserEngagementCouponCB
{
	void onConsumeCouponCompleted(UserEngagementCouponResult result, String message);
}
