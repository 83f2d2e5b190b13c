package com.daldavel.module.socialmedia;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.Toast;

import com.daldavel.module.manager.AppStateAdapter;
import com.daldavel.module.manager.Modulable;
import com.daldavel.module.util.Logger;
import com.daldavel.module.util.LoggerGroup;
import com.daldavel.module.view.SurfaceViewWrapper;

/**
 * Facade that loads one social media backend by reflection and forwards calls to it while
 * initialized. Only one backend is active at a time; call uninitialize() before initializing
 * another type.
 */
public class SocialMedia extends AppStateAdapter implements Modulable {

	/**
	 * SocialMedia Callback
	 */
	protected SocialMediaCallback socialMediaCallback = null;

	public static String Version = "1.3.0";

	/**
	 * Static, so every instance shares it; each constructor call replaces the logger for all
	 * instances.
	 */
	protected static Logger logger = null;

	/**
	 * Select Which Social Media
	 */
	public final static int Kakao = 1;
	@Deprecated
	public final static int Facebook = 2;
	@Deprecated
	public final static int GooglePlus = 3;

	/**
	 * Last Media Class Instance
	 */
	protected DefaultMedia socialMedia = null;

	/**
	 * Android Main Activity
	 */
	protected Activity activity = null;

	public SocialMedia(Activity a, SocialMediaCallback s) {
		this(a, s, null);
	}

	public SocialMedia(Activity a, SurfaceViewWrapper surfaceViewWrapper) {
		this(a, null, surfaceViewWrapper);
	}

	/**
	 * The native side is bound only when a surface view wrapper is given, so callback-only
	 * instances never call the JNI initialize or uninitialize.
	 */
	private SocialMedia(Activity a, SocialMediaCallback s,
			SurfaceViewWrapper surfaceViewWrapper) {
		logger = LoggerGroup.createLogger("SocialMedia");
		activity = a;
		socialMediaCallback = s;
		this.surfaceViewWrapper = surfaceViewWrapper;
		if (this.surfaceViewWrapper != null)
			jniInitialize(this);
	}

	protected SurfaceViewWrapper surfaceViewWrapper = null;

	/**
	 * Selected Social Media Class
	 * Search Class Path
	 * @param mediaClass
	 * @param activity
	 * @param mediaName
	 * @return media instance, or null when it cannot be created
	 */
	private DefaultMedia getMediaClass(String mediaClass, Activity activity, String mediaName) {
		DefaultMedia media = null;
		try {
			// The backend class needs a public (Activity, String) constructor. A null class name
			// for an unknown type makes forName throw, and that is caught here, so the result is
			// null.
			media = (DefaultMedia) Class.forName(mediaClass).getConstructor(Activity.class, String.class).newInstance(activity, mediaName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return media;
	}

	/**
	 * Return socialMediaType String
	 * @param socialMediaType
	 * @return
	 */
	private String getMediaClassName(int socialMediaType) {
		// Returns null for any type other than Kakao, Facebook or GooglePlus, which then fails
		// class loading.
		String className = null;
		switch (socialMediaType) {
		case Kakao:
			className = "com.daldavel.module.socialmedia.kakao.KakaoManager";
			break;
		case Facebook:
			className = "com.daldavel.module.socialmedia.facebook.FacebookManager";
			break;
		case GooglePlus:
			className = "com.daldavel.module.socialmedia.googleplus.GooglePlusManager";
			break;
		}
		return className;
	}

	private String getMediaName(int socialMediaType) {
		String mediaName = null;
		switch (socialMediaType) {
		case Kakao:
			mediaName = "KakaoManager";
			break;
		case Facebook:
			mediaName = "FacebookManager";
			break;
		case GooglePlus:
			mediaName = "GooglePlusManager";
			break;
		}
		return mediaName;
	}

	/**
	 * Social Media Functions
	 */

	/**
	 * @param socialMediaType
	 *            Kakao, Facebook, GooglePlus
	 * @param guestUsage
	 *            guest usage, passed to the media callback params
	 * @param appKey
	 * @param adid
	 * @param gaid
	 * @return result of the media initialize
	 */
	public boolean initialize(int socialMediaType, int guestUsage, String appKey, String adid, String gaid) {
		boolean result = false;
		// A second initialize while already initialized does nothing and returns false; the toast
		// appears only when logging is on.
		if (!isInitialized) {
			socialMedia = getMediaClass(getMediaClassName(socialMediaType), activity, getMediaName(socialMediaType));
			if (socialMedia != null) {
				// The flag is set before the backend's own initialize, so the module counts as
				// initialized even when that call returns false.
				isInitialized = true;
				this.initializedTarget = socialMediaType;
				// Callback params must be set before initialize so the backend can report through
				// them straight away.
				socialMedia.setCallbackParams(socialMediaCallback, surfaceViewWrapper, guestUsage);
				DefaultMedia.LogI("SocialMedia Module, " + getMediaName(initializedTarget) + " v" + getVersion());
				result = socialMedia.initialize(appKey, adid, gaid);
			} else {
				isInitialized = false;
				if (logger.isLogged()) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(activity, "Invalied Select Social Media.", Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		} else {
			if (logger.isLogged()) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(activity, "Is Initialized. Uninitialize first.", Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
		return result;
	}

	/**
	 * Basic Call initialize: guestUsage = 0
	 * @param socialMediaType
	 * @param appKey
	 * @return
	 */
	public boolean initialize(int socialMediaType, String appKey, String adid, String gaid) {
		return initialize(socialMediaType, 0, appKey, adid, gaid);
	}

	/**
	 * Clears the initialized state, calls destroy() and drops the media instance
	 */
	public void uninitialize() {
		// destroy() runs while the flag is still set, so the backend destroy and the JNI
		// uninitialize run before the flag is cleared and the instance dropped.
		destroy();
		isInitialized = false;
		socialMedia = null;
	}

	@Override
	public void destroy() {
		if (isInitialized) {
			// Only the Kakao backend gets destroy(); the Facebook and GooglePlus cases fall
			// through without releasing anything.
			switch (initializedTarget) {
			case Kakao:
				if (socialMedia != null)
					socialMedia.destroy();
				break;
			case Facebook:
			case GooglePlus:
				break;
			}
			if (surfaceViewWrapper != null)
				jniUninitialize();
		}
		isInitialized = false;
	}

	/**
	 * To check Initialization
	 */
	private boolean isInitialized = false;

	/**
	 * Check Which Initialized
	 */
	private int initializedTarget = 0;

	/**
	 * @return is Initialized
	 */
	private boolean isInitialized() {
		// This guard shows a toast when logging is on. Some methods below read the field directly
		// instead and stay silent.
		boolean result = false;
		if (isInitialized)
			result = true;
		else if (logger.isLogged()) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(activity, "Is not Initialized.", Toast.LENGTH_SHORT).show();
				}
			});
		}
		return result;
	}

	/**
	 * Set Log Active
	 * @param logged
	 */
	@Override
	public void setLogged(boolean logged) {
		logger.setLogged(logged);
		if (logger.isLogged()) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(activity, "SocialMedia Log is Active.", Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	protected static String c2sAppId = null;

	@Override
	public void setAppIdForIdentity(String appId) {
		c2sAppId = appId;

	}

	@Override
	public String[] getPermission() {
		String[] permissions = { "android.permission.INTERNET" };
		return permissions;
	}

	@Override
	public String getName() {
		return "SocialMedia";
	}

	@Override
	public String getVersion() {
		return Version;
	}

	/**
	 * 소셜미디어 탈퇴를 요청합니다.
	 * 
	 * 사용 환경 : 소셜미디어 초기화 이후
	 */
	public void unregister() {
		if (isInitialized()) {
			socialMedia.unregister();
		}
	}

	/**
	 * 소셜미디어 로그아웃을 요청합니다.
	 * 
	 * 사용 환경 : 소셜미디어 초기화 이후
	 */
	public void logout() {
		if (isInitialized()) {
			socialMedia.logout();
		}
	}

	/**
	 * 기기에 저장된 사용자 정보를 요청합니다.
	 * 
	 * 사용 환경 : SocialMedia 초기화 이후
	 */
	public void localUser() {
		if (isInitialized()) {
			socialMedia.localUser();
		}
	}

	/**
	 * 기존 사용자 정보를 요청합니다.
	 * 
	 * 사용 환경 : SocialMedia 초기화 이후
	 */
	public void oldUser() {
		if (isInitialized()) {
			socialMedia.oldUser();
		}
	}

	/**
	 * SocialMedia 로그인 함수
	 * 
	 * 사용 환경 : SocialMedia 초기화 이후
	 */
	public void login() {
		if (isInitialized()) {
			socialMedia.login();
		}
	}

	/**
	 * SocialMedia 게스트 로그인 함수
	 * 
	 * 사용 환경 : SocialMedia 초기화 이후
	 */
	public void guestLogin() {
		if (isInitialized()) {
			socialMedia.guestLogin();
		}
	}

	/**
	 * 친구 정보를 요청합니다.
	 * 
	 * 사용 환경 : SocialMedia 초기화 이후
	 */
	public void friends() {
		if (isInitialized()) {
			socialMedia.friends();
		}
	}

	/**
	 * 안드로이드 액티비티 결과를 현재 소셜미디어에 전달합니다.
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwards whenever an instance exists, without requiring the initialized flag.
		if (socialMedia != null) {
			socialMedia.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Resume 이벤트를 현재 소셜미디어에 전달합니다.
	 */
	@Override
	public void onActivityResumed() {
		if (socialMedia != null) {
			socialMedia.onActivityResumed();
		}
	}

	/**
	 * 
	 * @param image
	 * @param imageArray
	 * @param width
	 * @param height
	 * @param comment
	 */
	private void postStory(Bitmap image, byte[] imageArray, int width, int height, String comment) {
		// Checks the field directly, so a call before initialization fails silently without a
		// toast.
		if (isInitialized) {
			socialMedia.postStory(image, imageArray, width, height, comment);
		}
	}

	/**
	 * 
	 * @param image
	 */
	public void postStory(Bitmap image) {
		// Passing a Bitmap leaves the byte array null and the size zero; the byte overloads do the
		// reverse.
		this.postStory(image, null, 0, 0, null);
	}

	/**
	 * 
	 * @param image
	 * @param comment
	 */
	public void postStory(Bitmap image, String comment) {
		this.postStory(image, null, 0, 0, comment);
	}

	/**
	 * 
	 * @param imageArray
	 * @param width
	 * @param height
	 */
	public void postStory(byte[] imageArray, int width, int height) {
		this.postStory(null, imageArray, width, height, null);
	}

	/**
	 * 
	 * @param imageArray
	 * @param width
	 * @param height
	 * @param comment
	 */
	public void postStory(byte[] imageArray, int width, int height, String comment) {
		this.postStory(null, imageArray, width, height, comment);
	}

	/**
	 * @param uri
	 * @param receiverData
	 * @param imageBitmap
	 * @param executeUri
	 * @param extraInfo
	 */
	public void sendLinkMessage(String uri, String receiverData, Bitmap imageBitmap, String executeUri, String extraInfo) {
		if (isInitialized()) {
			// Bitmap variant; the byte array, width, height and orientation are sent as null or
			// zero.
			socialMedia.sendLinkMessage(uri, receiverData, imageBitmap, null, 0, 0, 0, executeUri, extraInfo);
		}
	}

	/**
	 * 이미지 바이트 배열을 포함한 링크 메시지를 발송합니다.
	 * 
	 * @param uri
	 * @param receiverData
	 * @param imageBitmap
	 * @param width
	 * @param height
	 * @param orientation
	 * @param executeUri
	 * @param extraInfo
	 */
	public void sendLinkMessage(String uri, String receiverData, byte[] imageBitmap, int width, int height, int orientation,
			String executeUri, String extraInfo) {
		if (isInitialized()) {
			socialMedia.sendLinkMessage(uri, receiverData, null, imageBitmap, width, height, orientation, executeUri, extraInfo);
		}
	}

	/**
	 * 친구에게 메시지를 발송합니다.
	 * 
	 * @param receiverNickname
	 * @param messageObjID
	 * @param message
	 */
	public void sendMessage(String receiverNickname, String messageObjID, String message) {
		if (isInitialized()) {
			socialMedia.sendMessage(receiverNickname, messageObjID, message);
		}
	}

	/**
	 * 결제 정보를 전달합니다.
	 * 
	 * @param orderId
	 * @param price
	 * @param currency
	 */
	@Deprecated
	public void sendPaymentInfo(String orderId, float price, String currency) {
		if (isInitialized()) {
			socialMedia.sendPaymentInfo(orderId, price, currency);
		}
	}

	public String getSDKVersion() {
		String result = null;
		if (isInitialized())
			result = socialMedia.SDKVersion;
		return result;
	}

	public String getAccessToken() {
		String result = null;
		if (isInitialized())
			result = socialMedia.getAccessToken();
		return result;
	}

	/**
	 * 배너 정보를 요청합니다.
	 */
	@Deprecated
	public void checkBanner() {
		if (isInitialized) {
			socialMedia.checkBanner();
		}
	}

	/**
	 * @return
	 */
	@Deprecated
	public boolean canGiveItem() {
		boolean result = false;
		if (isInitialized)
			result = socialMedia.canGiveItem();
		return result;
	}

	/**
	 * clickBanner(bannerName) 기능
	 * 
	 * @param bannerName
	 * @return
	 */
	@Deprecated
	public boolean clickBanner(String bannerName) {
		boolean result = false;
		if (isInitialized)
			result = socialMedia.clickBanner(bannerName);
		return result;
	}
	
	/**
	 * The value 4 is assigned to the deprecated ARGB, while RGBA uses 3.
	 */
	public final static int SocialMedia_JPEG = 1;
	public final static int SocialMedia_PNG = 2;
	@Deprecated
	public final static int SocialMedia_ARGB = 4;
	public final static int SocialMedia_RGBA = 3;

	/**
	 * 
	 * @param callbackType
	 * @param userID
	 * @param imageQuality
	 * @param callbackNumber
	 * @param imageWidth
	 * @param imageHeight
	 */
	public void getUserImgFromUrl(int callbackType, String userID,
			String imageQuality, int callbackNumber, int imageWidth, int imageHeight) {
		getUserImgFromUrl(callbackType, userID, imageQuality, callbackNumber, null, imageWidth, imageHeight);
	}

	/**
	 * getUserImgFromUrl(3, userID, imageQuality, 0, imageListner, 0, 0)
	 * @param userID
	 * @param imageQuality
	 * @param imageListner
	 */
	public void getUserImgFromUrl(String userID, String imageQuality, ImageFromUrlListner imageListner) {
		// The callback type 3 and callback number 0 are fixed whenever a listener is supplied, and
		// the width and height of 0 are passed through.
		getUserImgFromUrl(3, userID, imageQuality, 0, imageListner, 0, 0);
	}

	/**
	 * getUserImgFromUrl(3, userID, imageQuality, 0, imageListner, imageWidth, imageHeight)
	 * @param userID
	 * @param imageQuality
	 * @param imageListner
	 * @param imageWidth
	 * @param imageHeight
	 */
	public void getUserImgFromUrl(String userID, String imageQuality, ImageFromUrlListner imageListner,	int imageWidth, int imageHeight) {
		getUserImgFromUrl(3, userID, imageQuality, 0, imageListner, imageWidth, imageHeight);
	}

	/**
	 * getUserImgFromUrl 함수의 파라메터 핸들링
	 * @param callbackType
	 * @param userID
	 * @param imageQuality
	 * @param callbackNumber
	 * @param imageListner
	 * @param imageWidth
	 * @param imageHeight
	 */
	private void getUserImgFromUrl(int callbackType, String userID,
			String imageQuality, int callbackNumber, ImageFromUrlListner imageListner, int imageWidth, int imageHeight) {
		// Returns silently when not initialized, with no toast.
		if (!isInitialized) 
			return;
		socialMedia.getUserImgFromUrl(callbackType, userID, imageQuality,
				callbackNumber, imageListner, imageWidth, imageHeight);
	}

	/**
	 * JNI Functions
	 */
	public static native void jniInitialize(SocialMedia socialMedia);

	public static native void jniUninitialize();

	/**
	 * Implemented in native code; it is only valid after jniInitialize has bound this module.
	 */
	public static native void jniResultPostSocialMedia(int socialMediaType, int callbackNumber, int httpStatus, String response, Object kakaoData, Object gp, Object fb);

	public static native void jniResultPostImageFromUrl(String response, int callbackNumber, byte[] buffer, int success, int type, int channel);
}
