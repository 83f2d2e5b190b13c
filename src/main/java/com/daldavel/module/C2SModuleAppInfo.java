/*
 * Holds one process-wide set of app settings: an app id set at runtime and fixed client values for
 * a single social service, looked up by service name.
 */
package com.daldavel.module;

import com.daldavel.appinfo.AppInfo;

public class C2SModuleAppInfo implements AppInfo {
	/**
	 * Created eagerly, so getInstance never returns null; the app id stays null until setAppId is
	 * called.
	 */
	private static C2SModuleAppInfo _instance = new C2SModuleAppInfo();
    
	private String _appId = null;
	
	public static C2SModuleAppInfo getInstance()
	{
	    return _instance;
	}    
	
	public String getAppId()
	{
	    return _appId;
	}  
	
	public String getKaKaoClientId()
	{
	    return kSocialKakaoClientId;
	}    
	
	public String getKaKaoClientSecret()
	{
	    return kSocialKakaoClientSecret;
	}    
	
	public String getKaKaoRedirectURI()
	{
	    return kSocialKakaoRedirectURI;
	}   
	
	/**
	 * Kakao is the only social service with ids here; any other name gives null.
	 */
	public String getSocialAppId(String social)
	{
	    // The match is exact and case-sensitive, and a null name is accepted because equals is
	    // called on the literal.
	    return "Kakao".equals(social) ? getKaKaoClientId() : null;
	}

	public String getSocialAppSecret(String social)
	{
	    return "Kakao".equals(social) ? getKaKaoClientSecret() : null;
	}

	public String getSocialRedirectURI(String social)
	{
	    return "Kakao".equals(social) ? getKaKaoRedirectURI() : null;
	}

	public void setAppId(String appId)
	{
        _appId = appId;
	}
	
    private static final String kSocialKakaoClientId     = "YOUR_KAKAO_CLIENT_ID";
    private static final String kSocialKakaoClientSecret = "YOUR_KAKAO_CLIENT_SECRET";
    /**
     * Built as "kakao" + client id + "://exec", so changing the client id also changes this URI.
     */
    private static final String kSocialKakaoRedirectURI  = "kakao" + kSocialKakaoClientId + "://exec";
}
