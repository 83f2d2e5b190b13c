package com.daldavel.module.userengagement;

/**
 * 네트워크 서버 URL
 */
public enum UserEngagementNetworkType
{
	/**
	 * 쿠폰코드 등록
	 */
	Consume_Coupon;

	/**
	 * One value shared by every use of the constant, since enum constants are singletons; it stays
	 * Live until setServerType is called.
	 */
	private UserEngagementNetwork.UserEngagementServerType mServerType = UserEngagementNetwork.UserEngagementServerType.Live;
	/**
	 * 서버 유형(라이브, 스테이징, 샌드박스)에 따른 URL 가져오기
	 *
	 * @return 서버의 URL입니다.
	 */
	public String getServerURL()
	{
		switch (this)
		{
		case Consume_Coupon:
			switch(this.mServerType)
			{
				case Live:
					return "https://coupon-live.example/ci/coupon_page/version2/submit";
				case Staging:
					return "https://coupon-staging.example/ci/coupon_page/version2/submit";
				case Sandbox:
					return "https://coupon-sandbox.example/ci/coupon_page/version2/submit";
				default:
					// No other server type exists today; this covers types added later without a
					// URL.
					return null;
			}
		default:
			break;
		}

		return null;
	}

	/**
	 * 서버 유형 설정
	 *
	 * @param serverType UserEngagementServerType 개체
	 */
	public void setServerType(UserEngagementNetwork.UserEngagementServerType serverType)
	{
		this.mServerType = serverType;
	}
}
