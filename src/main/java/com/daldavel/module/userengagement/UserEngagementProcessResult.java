/*
 * Pairs each outcome with a numeric code, which getResultCode reports: 100 for success, and 110 to
 * 113 for the ways a scheme can fail to process.
 */
package com.daldavel.module.userengagement;

/**
 * The result of processing an engagement scheme.
 */
public enum UserEngagementProcessResult
{
	/** 성공 */
	UserEngagementProcessResultOK(100),
	/** 잘못된 파라미터(URI로 읽을 수 없음) */
	UserEngagementProcessResultInvalidParameter(110),
	/** 지원하지 않는 scheme */
	UserEngagementProcessResultInvalidScheme(111),
	/** 지원하지 않는 host */
	UserEngagementProcessResultInvalidHost(112),
	/** JSON 생성 실패 */
	UserEngagementProcessResultInvalidJsonFormat(113);

	private final int resultCode;

	UserEngagementProcessResult(int resultCode)
	{
		this.resultCode = resultCode;
	}

	public int getResultCode()
	{
		return resultCode;
	}

	/**
	 * Processing shows no blocking popup in this module, so there is none to close.
	 */
	public void dismissProcessBlockingPopup()
	{
	}
}
