package com.daldavel.module.socialmedia;

import org.json.JSONObject;

/**
 * Modular Callbacks
 *
 * PostCallback holds a JSON result.
 * User holds a Kakao user.
 *
 */
public interface SocialMediaCallback {

    /**
     * 기기에 저장된 사용자 정보 요청의 결과를 수신합니다.
     * @param status Call From System
     * @param socialMedia ModuleId
     * @param error Error Status
     * @param result Data Status.
     */
    void onLocalUser(int status, String socialMedia, Object error, Object result, Object caller);

    /**
     * Return login
     */
    void onLogin(int status, String socialMedia, Object error, Object result);

    /**
     * @param status Call From System
     * @param socialMedia ModuleId
     * @param error
     * @param result
     */
    void onLogout(int status, String socialMedia, Object error, Object result);

    /**
     * @param status Call From System
     * @param socialMedia ModuleId
     * @param error
     * @param result Friends Lists
     */
    void onFriends(int status, String socialMedia, Object error, Object result, Object caller);

    /**
     * Callback Return Method
     */
    void onUnregister(int status, String socialMedia, Object error, Object result);

    /**
     * When Post message, Call This Callback.
     */
    void onSendMessage(int status, String socialMedia, Object error, Object result);

    /**
     * When Post Story, Call this Callback.
     */
    void onPostStory(int status, String socialMedia, Object error, Object result);

    /**
     * Called with the result of sendLinkMessage.
     */
    void onSendLinkMessage(int status, String socialMedia, Object error, Object result);

    @Deprecated
    void onCheckBanner(int httpStatus, String bannerName, Object bannerObject, Object socialMedia);

    @Deprecated
    void onSendPaymentInfo(int status, String socialMedia, Object error, Object result);

    /**
     * Inner Data Class
     */
    class PostCallback {
        boolean isSuccess;
        int httpStatus;
        int kakaoStatus;
        JSONObject result;

        public PostCallback(boolean success, int http, int kakao, JSONObject res) {
            isSuccess = success;
            httpStatus = http;
            kakaoStatus = kakao;
            result = res;
        }

        public boolean getIsSuccess() {
            return isSuccess;
        }

        public int getHttpStatus() {
            return httpStatus;
        }

        public int getKakaoStatus() {
            return kakaoStatus;
        }

        public JSONObject getResult() {
            return result;
        }
    }

    /**
     * Plain holder of user fields. Field names keep their snake_case spelling, with all fields
     * public and mutable.
     */
    class User {
        public boolean appFriend;
        public String hashed_talk_user_id;
        public String nickname;
        public String profile_image_url;
        public String user_id;
        public String friend_nickname;
        public boolean message_blocked;
    }
}
