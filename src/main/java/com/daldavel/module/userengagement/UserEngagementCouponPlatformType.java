/*
 * Each constant carries a short code, and toString returns that code, so putting the constant into
 * a request string gives the code, not the constant's name.
 */
package com.daldavel.module.userengagement;

/**
 * The platform that a coupon is consumed on, sent to the coupon server by its code.
 */
public enum UserEngagementCouponPlatformType
{
	UserEngagementCouponPlatformTypeK("K");

	private final String code;

	UserEngagementCouponPlatformType(String code)
	{
		this.code = code;
	}

	@Override
	public String toString()
	{
		return code;
	}
}
