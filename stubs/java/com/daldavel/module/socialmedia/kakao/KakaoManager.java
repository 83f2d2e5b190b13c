/*
 * Stand-in for the adapter to Kakao's sign-in and social service, which cannot be had here; not
 * Kakao's SDK. It signs in the local user of stubs/data/kakao.json, keeps the session in the
 * module's property file, and answers the DefaultMedia calls from that data through the callbacks
 * that DefaultMedia defines.
 */
package com.daldavel.module.socialmedia.kakao;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.daldavel.module.socialmedia.DefaultMedia;
import com.daldavel.module.socialmedia.SocialMediaCallback.User;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.UUID;

import stubserver.StubServer;

public class KakaoManager extends DefaultMedia {
	static final int NOT_INITIALIZED = -1;
	static final int INVALID_ARGUMENT = -400;
	static final int NOT_LOGGED_IN = -401;
	static final int MESSAGE_BLOCKED = -403;
	static final int NOT_A_FRIEND = -404;

	private JSONObject data = null;

	public KakaoManager(Activity a, String logTag) {
		super(a, logTag);
		SDKVersion = "stand-in 1.0";
	}

	@Override
	protected boolean initialize(String appName, String appId, String gameAPIKey) {
		if (TextUtils.isEmpty(appName)) {
			return false;
		}
		try {
			data = new JSONObject(StubServer.data("kakao.json"));
		} catch (Exception e) {
			LogI("kakao.json: " + e);
			return false;
		}
		propertyUtil = PropertyUtil.getInstance(activity);
		propertyUtil.loadProperty();
		return true;
	}

	@Override
	protected void uninitialize() {
		data = null;
	}

	@Override
	protected String getAccessToken() {
		return propertyUtil == null ? null : propertyUtil.getProperty("access_token");
	}

	@Override
	protected void login() {
		if (data == null) {
			resultPostSocialMedia(SocialMediaListnerType.LOGIN, NOT_INITIALIZED, "not initialized", null, null, null);
			return;
		}
		// The access token is a random UUID made here, not one issued by Kakao's servers, so
		// Kakao's own APIs would not accept it.
		String token = UUID.randomUUID().toString();
		propertyUtil.setProperty("access_token", token);
		propertyUtil.setProperty("user_id", data.optJSONObject("me").optString("user_id"));
		propertyUtil.storeProperty(null);
		resultPostSocialMedia(SocialMediaListnerType.LOGIN, 0, "Kakao", session(), null, token);
	}

	@Override
	protected void guestLogin() {
		resultPostSocialMedia(SocialMediaListnerType.GUESTLOGIN, INVALID_ARGUMENT, "guest login is not offered", null, null, null);
	}

	@Override
	protected void oldUser() {
		int code = getAccessToken() == null ? NOT_LOGGED_IN : 0;
		resultPostSocialMedia(SocialMediaListnerType.OLDUSER, code, "Kakao", session(), null, getAccessToken());
	}

	@Override
	protected void logout() {
		endSession(SocialMediaListnerType.LOGOUT);
	}

	@Override
	protected void unregister() {
		endSession(SocialMediaListnerType.UNREGISTER);
	}

	@Override
	protected void localUser() {
		if (getAccessToken() == null || data == null) {
			resultPostSocialMedia(SocialMediaListnerType.LOCALUSER, NOT_LOGGED_IN, "not logged in", null, null, null);
			return;
		}
		JSONObject me = data.optJSONObject("me");
		resultPostSocialMedia(SocialMediaListnerType.LOCALUSER, 0, "Kakao", me, user(me), getAccessToken());
	}

	@Override
	protected void friends() {
		if (getAccessToken() == null || data == null) {
			resultPostSocialMedia(SocialMediaListnerType.FRIENDS, NOT_LOGGED_IN, "not logged in", null, null, null);
			return;
		}
		JSONArray list = data.optJSONArray("friends");
		User[] friends = new User[list.length()];
		for (int i = 0; i < friends.length; ++i) {
			friends[i] = user(list.optJSONObject(i));
		}
		resultPostSocialMedia(SocialMediaListnerType.FRIENDS, 0, "Kakao", list, friends, getAccessToken());
	}

	@Override
	protected void sendMessage(String receiveId, String msg, String linkUrl) {
		send(SocialMediaListnerType.SENDMESSAGE, receiveId, msg);
	}

	@Override
	protected void sendLinkMessage(String receiveId, String msg, Bitmap bitmap, byte[] byteData, int frames, int width, int height, String linkUrl, String linkText) {
		send(SocialMediaListnerType.SENDLINKMESSAGE, receiveId, msg);
	}

	@Override
	protected void postStory(Bitmap bitmap, byte[] byteArray, int width, int height, String appName) {
		if (getAccessToken() == null) {
			resultPostSocialMedia(SocialMediaListnerType.POSTSTORY, NOT_LOGGED_IN, "not logged in", null, null, null);
		} else if (bitmap == null && byteArray == null) {
			resultPostSocialMedia(SocialMediaListnerType.POSTSTORY, INVALID_ARGUMENT, "no image", null, null, null);
		} else {
			JSONObject story = new JSONObject();
			put(story, "id", propertyUtil.getProperty("user_id") + "." + UUID.randomUUID());
			put(story, "content", appName);
			resultPostSocialMedia(SocialMediaListnerType.POSTSTORY, 0, "Kakao", story, null, getAccessToken());
		}
	}

	// A message reaches only a friend of the signed-in user who has not blocked messages.
	private void send(SocialMediaListnerType type, String receiveId, String msg) {
		JSONObject friend = null;
		JSONArray list = data == null ? new JSONArray() : data.optJSONArray("friends");
		for (int i = 0; i < list.length(); ++i) {
			if (list.optJSONObject(i).optString("user_id").equals(receiveId)) {
				friend = list.optJSONObject(i);
			}
		}
		if (getAccessToken() == null) {
			resultPostSocialMedia(type, NOT_LOGGED_IN, "not logged in", null, null, null);
		} else if (friend == null) {
			resultPostSocialMedia(type, NOT_A_FRIEND, "not a friend: " + receiveId, null, null, null);
		} else if (friend.optBoolean("message_blocked")) {
			resultPostSocialMedia(type, MESSAGE_BLOCKED, "messages blocked by " + receiveId, null, null, null);
		} else {
			JSONObject sent = new JSONObject();
			put(sent, "receiver_id", receiveId);
			put(sent, "message", msg);
			resultPostSocialMedia(type, 0, "Kakao", sent, null, getAccessToken());
		}
	}

	private void endSession(SocialMediaListnerType type) {
		if (getAccessToken() == null) {
			resultPostSocialMedia(type, NOT_LOGGED_IN, "not logged in", null, null, null);
			return;
		}
		JSONObject ended = session();
		propertyUtil.clearProperty();
		propertyUtil.storeProperty(null);
		resultPostSocialMedia(type, 0, "Kakao", ended, null, null);
	}

	private JSONObject session() {
		JSONObject session = new JSONObject();
		if (propertyUtil != null) {
			put(session, "user_id", propertyUtil.getProperty("user_id"));
			put(session, "access_token", propertyUtil.getProperty("access_token"));
		}
		return session;
	}

	private static User user(JSONObject json) {
		User user = new User();
		user.user_id = json.optString("user_id");
		user.hashed_talk_user_id = json.optString("hashed_talk_user_id");
		user.nickname = json.optString("nickname");
		user.friend_nickname = json.optString("friend_nickname", null);
		user.profile_image_url = json.optString("profile_image_url");
		user.appFriend = json.optBoolean("appFriend");
		user.message_blocked = json.optBoolean("message_blocked");
		return user;
	}

	private static void put(JSONObject json, String key, Object value) {
		try {
			json.put(key, value);
		} catch (Exception e) {
			LogI(e.toString());
		}
	}
}
