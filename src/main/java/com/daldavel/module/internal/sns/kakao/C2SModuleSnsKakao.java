/*
 * Bridges the C2SModuleSns API to a SocialMedia library object for Kakao. Each request method
 * stores its completion handler in completionHandlerList under a C2SModuleApi key, starts the
 * library call and returns at once; the matching callback in FnSocialMediaCB later pops that key
 * with the result or a FailOperation error. Login takes two steps: onLogin asks for the local
 * user, and the shared isLogin flag makes onLocalUser report a login result plus a SnsSession
 * event instead of a user lookup. Activity lifecycle events are forwarded to the library, and
 * image arguments become a Bitmap whether given as a Bitmap, raw bytes or Base64 text.
 */
package com.daldavel.module.internal.sns.kakao;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.daldavel.appinfo.AppInfo;
import com.daldavel.module.C2SModule;
import com.daldavel.module.C2SModuleApi;
import com.daldavel.module.C2SModuleArgument;
import com.daldavel.module.C2SModuleCompletionHandler;
import com.daldavel.module.C2SModuleError;
import com.daldavel.module.C2SModuleSns;
import com.daldavel.module.socialmedia.SocialMedia;
import com.daldavel.module.socialmedia.SocialMediaCallback;

import java.util.LinkedList;
import java.util.List;

public class C2SModuleSnsKakao extends C2SModuleSns {

    /**
     * Created in the constructor and used by every request; the lifecycle forwards still check it
     * for null before use.
     */
    private SocialMedia libSocialMedia = null;
    /**
     * Set by onLogin just before it requests the local user and cleared by onLocalUser, so one
     * onLocalUser callback is read as the end of a login rather than as a reply to UserInternal.
     */
    private boolean isLogin = false;

    /**
     * Receives the library callbacks; an errorCode of 0 counts as success, and any other value
     * becomes a FailOperation error carrying the library's errorMessage.
     */
    private class FnSocialMediaCB implements SocialMediaCallback {

        @Deprecated
        @Override
        public void onCheckBanner(int errorCode, String errorMessage, Object msg, Object res) {
            // Not used.
        }

        /**
         * Answers FriendsInternal: res is read as an array of SocialMediaCallback.User and split
         * by the appFriend flag into two lists.
         */
        @Override
        public void onFriends(int errorCode, String errorMessage, Object msg, Object res, Object gameUsers) {
            C2SModuleError error = null;
            C2SModuleArgument args = new C2SModuleArgument();
            if (errorCode == 0) {
                List<Object> otherList = new LinkedList<Object>();
                List<Object> gameList = new LinkedList<Object>();

                SocialMediaCallback.User[] friends = (SocialMediaCallback.User[])res;
                for (int i = 0; i < friends.length; ++i) {
                    C2SModuleArgument friend = new C2SModuleArgument();
                    friend.put("vid", friends[i].user_id);
                    friend.put("nickName", friends[i].nickname);
                    friend.put("profileImageURL", friends[i].profile_image_url);
                    friend.put("messageBlocked", friends[i].message_blocked);
                    // Example: with three friends of which two have appFriend set, game gets two
                    // entries and other gets one.
                    if (friends[i].appFriend) {
                        gameList.add(friend);
                    } else {
                        otherList.add(friend);
                    }
                }

                // The lists are turned into Object arrays; on success both keys are present even
                // when a list is empty, and on failure args stays empty.
                args.put("other", otherList.toArray(new Object[otherList.size()]));
                args.put("game", gameList.toArray(new Object[gameList.size()]));
            }
            else {
                error = new C2SModuleError(errorMessage, C2SModuleError.Code.FailOperation);
            }

            // Pops the handler that FriendsInternal pushed under SnsFriends, passing args together
            // with the error, which is null on success.
            completionHandlerList.Pop(C2SModuleApi.SnsFriends, args, error);
        }

        @Deprecated
        @Override
        public void onSendPaymentInfo(int errorCode, String errorMessage, Object msg, Object res) {
            // Not used.
        }

        /**
         * Serves both the login flow and UserInternal, told apart by isLogin; res is cast to User
         * before errorCode is checked.
         */
        @Override
        public void onLocalUser(int errorCode, String errorMessage, Object msg, Object res, Object extra) {
            User user = (User)res;

            if (isLogin) {
                // Cleared before the error check so that a failed lookup does not leave the next
                // onLocalUser treated as a login.
                isLogin = false;

                if (errorCode != 0) {
                    completionHandlerList.Pop(C2SModuleApi.SnsLogin,
                                              null,
                                              new C2SModuleError(errorMessage, C2SModuleError.Code.FailOperation));
                    return;
                }

                // The token is read from the library only after the user lookup succeeds; it goes
                // first to the delegate as a SnsSession result, then with the user id to the
                // waiting login handler.
                String accessToken = libSocialMedia.getAccessToken();
                C2SModuleArgument s = new C2SModuleArgument();
                s.put("sessionToken", accessToken);
                delegate.C2SModuleResult(C2SModuleApi.SnsSession, s, null);

                C2SModuleArgument args = new C2SModuleArgument();
                args.put("vid", user.user_id);
                args.put("sessionToken", accessToken);
                completionHandlerList.Pop(C2SModuleApi.SnsLogin, args, null);
            }
            else {
                C2SModuleError error = null;
                C2SModuleArgument args = new C2SModuleArgument();
                if (errorCode == 0) {
                    C2SModuleArgument data = new C2SModuleArgument();
                    data.put("vid", user.user_id);
                    data.put("nickName", user.nickname);
                    data.put("profileImageURL", user.profile_image_url);
                    // The reply holds a one-element array under list containing only the local
                    // user's id, nickname and image URL.
                    args.put("list", new Object[]{data});
                }
                else {
                    error = new C2SModuleError(errorMessage, C2SModuleError.Code.FailOperation);
                }

                completionHandlerList.Pop(C2SModuleApi.SnsUser, args, error);
            }
        }

        /**
         * Second step of login: success does not complete the request here but triggers localUser,
         * whose onLocalUser reply pops SnsLogin.
         */
        @Override
        public void onLogin(int errorCode, String errorMessage, Object msg, Object res) {
            if (errorCode != 0) {
                completionHandlerList.Pop(C2SModuleApi.SnsLogin,
                                          null,
                                          new C2SModuleError(errorMessage, C2SModuleError.Code.FailOperation));

                return;
            }

            // Must be set before localUser is called so that its reply is routed to the login
            // branch.
            isLogin = true;
            libSocialMedia.localUser();
        }

        @Override
        public void onLogout(int errorCode, String errorMessage, Object msg, Object res) {
            C2SModuleError error = null;
            if (errorCode != 0) {
                error = new C2SModuleError(errorMessage, C2SModuleError.Code.FailOperation);
            }

            // Success and failure both pop SnsLogout; only the error argument differs.
            completionHandlerList.Pop(C2SModuleApi.SnsLogout, null, error);
        }

        @Override
        public void onUnregister(int errorCode, String errorMessage, Object msg, Object res) {
            C2SModuleError error = null;
            if (errorCode != 0) {
                error = new C2SModuleError(errorMessage, C2SModuleError.Code.FailOperation);
            }

            // Pops the handler pushed by UnregisterInternal, with null data in both outcomes.
            completionHandlerList.Pop(C2SModuleApi.SnsUnregister, null, error);
        }

        /**
         * Completes the request pushed by PostInternal; no data is returned on success.
         */
        @Override
        public void onPostStory(int errorCode, String errorMessage, Object msg, Object res) {
            if (errorCode != 0) {
                completionHandlerList.Pop(C2SModuleApi.SnsPost,
                                          null,
                                          new C2SModuleError(errorMessage, C2SModuleError.Code.FailOperation));
            }
            else {
                completionHandlerList.Pop(C2SModuleApi.SnsPost, null, null);
            }
        }

        /**
         * Both message callbacks pop SnsMessage: this one follows sendLinkMessage and the next
         * follows sendMessage.
         */
        @Override
        public void onSendLinkMessage(int errorCode, String errorMessage, Object msg, Object res) {
            if (errorCode != 0) {
                completionHandlerList.Pop(C2SModuleApi.SnsMessage,
                                          null,
                                          new C2SModuleError(errorMessage, C2SModuleError.Code.FailOperation));
            }
            else {
                completionHandlerList.Pop(C2SModuleApi.SnsMessage, null, null);
            }
        }

        @Override
        public void onSendMessage(int errorCode, String errorMessage, Object msg, Object res) {
            if (errorCode != 0) {
                completionHandlerList.Pop(C2SModuleApi.SnsMessage,
                                          null,
                                          new C2SModuleError(errorMessage, C2SModuleError.Code.FailOperation));
            }
            else {
                completionHandlerList.Pop(C2SModuleApi.SnsMessage, null, null);
            }
        }
    }

    public C2SModuleSnsKakao() {
        // The library gets the activity held by weakActivity and a fresh callback object; every
        // reply handled in this class flows through that object.
        libSocialMedia = new SocialMedia(weakActivity.get(), new FnSocialMediaCB());
    }

    @Override
    public void Initialize(C2SModuleArgument arguments, C2SModuleSnsInitCompletionHandler completionHandler) {
        // App id, secret and redirect URI are looked up under the Kakao key of AppInfo.
        String socialAppId = AppInfo.getInstance().getSocialAppId("Kakao");
        String socialAppSecret = AppInfo.getInstance().getSocialAppSecret("Kakao");
        String socialRedirectURI = AppInfo.getInstance().getSocialRedirectURI("Kakao");

        // The library's initialize result is kept in social.isAuthorized; the completion handler
        // is called with a new C2SModuleError whatever that result is.
        social.isAuthorized = libSocialMedia.initialize(1, socialAppId, socialAppSecret, socialRedirectURI);
        completionHandler.onComplete(new C2SModuleError());
    }

    /**
     * This and the other lifecycle hooks pass the event straight to the library and skip it while
     * libSocialMedia is null.
     */
    @Override
    public void onActivityResultInternal(int requestCode, int resultCode, Intent data) {
        if (libSocialMedia != null) {
            libSocialMedia.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroyInternal() {
        if (libSocialMedia != null) {
            libSocialMedia.onActivityDestroyed();
        }
    }

    @Override
    public void onNewIntentInternal(Intent intent) {
        if (libSocialMedia != null) {
            libSocialMedia.onNewIntent(intent);
        }
    }

    @Override
    public void onPauseInternal() {
        if (libSocialMedia != null) {
            libSocialMedia.onActivityPaused();
        }
    }

    /**
     * Permission results are not passed to the library.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

    }

    @Override
    public void onRestartInternal() {
        if (libSocialMedia != null) {
            libSocialMedia.onActivityRestarted();
        }
    }

    @Override
    public void onResumeInternal() {
        if (libSocialMedia != null) {
            libSocialMedia.onActivityResumed();
        }
    }

    @Override
    public void onStartInternal() {
        if (libSocialMedia != null) {
            libSocialMedia.onActivityStarted();
        }
    }

    @Override
    public void onStopInternal() {
        if (libSocialMedia != null) {
            libSocialMedia.onActivityStopped();
        }
    }

    @Override
    public void onWindowFocusChangedInternal(boolean hasFocus) {
        if (libSocialMedia != null) {
            libSocialMedia.onWindowFocusChanged(hasFocus);
        }
    }

    @Override
    protected C2SModuleError UnregisterInternal(C2SModuleArgument arguments, C2SModuleCompletionHandler completionHandler) {
        // The handler is pushed before unregister is called so that onUnregister can find it even
        // if the library answers during the call.
        completionHandlerList.Push(C2SModuleApi.SnsUnregister, completionHandler);
        libSocialMedia.unregister();
        return new C2SModuleError();
    }

    /**
     * Refuses with NotSupported and stores no handler, so completionHandler is never called.
     */
    @Override
    protected C2SModuleError ShowInternal(C2SModuleArgument arguments, C2SModuleCompletionHandler completionHandler) {
        //this method is not supported when Kakao.
        return new C2SModuleError("not support", C2SModuleError.Code.NotSupported);
    }

    /**
     * Returns null rather than a C2SModuleError object and stores no handler.
     */
    @Override
    protected C2SModuleError ConnectInternal(C2SModuleArgument arguments, C2SModuleCompletionHandler completionHandler) {
        return null;
    }

    @Override
    protected C2SModuleError LoginInternal(C2SModuleArgument arguments, C2SModuleCompletionHandler completionHandler) {
        // Popped later by onLogin on failure, or by onLocalUser once the user lookup ends.
        completionHandlerList.Push(C2SModuleApi.SnsLogin, completionHandler);
        libSocialMedia.login();
        return new C2SModuleError();
    }

    @Override
    protected C2SModuleError LogoutInternal(C2SModuleArgument arguments, C2SModuleCompletionHandler completionHandler) {
        completionHandlerList.Push(C2SModuleApi.SnsLogout, completionHandler);
        libSocialMedia.logout();
        return new C2SModuleError();
    }

    /**
     * Returns immediately; the token is read on the UI thread when the posted Runnable runs, and
     * completionHandler is called directly without going through completionHandlerList.
     */
    @Override
    protected C2SModuleError SessionInternal(C2SModuleArgument arguments, final C2SModuleCompletionHandler completionHandler) {
        weakActivity.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                C2SModuleArgument args = new C2SModuleArgument();
                args.put("sessionToken", libSocialMedia.getAccessToken());
                completionHandler.onComplete(args, null);
            }
        });

        return new C2SModuleError();
    }

    /**
     * Like ConnectInternal, returns null and does nothing else.
     */
    @Override
    protected C2SModuleError PGSLoginProcInternal(C2SModuleArgument arguments, C2SModuleCompletionHandler completionHandler) {
        return null;
    }

    @Override
    protected C2SModuleError FriendsInternal(C2SModuleArgument arguments, C2SModuleCompletionHandler completionHandler) {
        completionHandlerList.Push(C2SModuleApi.SnsFriends, completionHandler);
        libSocialMedia.friends();
        return new C2SModuleError();
    }

    /**
     * Only the current user can be fetched: a vid argument is rejected with NotSupported, and only
     * the path without a vid pushes a handler.
     */
    @Override
    protected C2SModuleError UserInternal(C2SModuleArgument arguments, C2SModuleCompletionHandler completionHandler) {
        C2SModuleError e;
        // A null arguments object counts the same as a missing vid.
        if (arguments == null || arguments.getObject("vid") == null) {
            completionHandlerList.Push(C2SModuleApi.SnsUser, completionHandler);
            libSocialMedia.localUser();
            e = new C2SModuleError();
        }
        else {
            // 카카오톡은 다른 유저 정보를 조회할 수 없음
            e = new C2SModuleError("invalid argument", C2SModuleError.Code.NotSupported);
        }

        return e;
    }

    /**
     * message and image are both required; image may be a Bitmap, encoded image bytes, or Base64
     * text of those bytes, and any other type is refused before a handler is pushed.
     */
    @Override
    protected C2SModuleError PostInternal(C2SModuleArgument arguments, C2SModuleCompletionHandler completionHandler) {
        String message = (String)arguments.getString("message");
        Object image = arguments.getObject("image");

        C2SModuleError e;
        if (message == null || image == null) {
            e = new C2SModuleError("invalid argument", C2SModuleError.Code.InvalidArg);
        }
        else {
            Bitmap bitmap = null;
            if (image instanceof Bitmap) {
                bitmap = (Bitmap)image;
            }
            else if (image instanceof byte[]) {
                byte[] b = (byte[])image;
                bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
            }
            else if (image instanceof String) {
                // Base64.DEFAULT decodes standard Base64; the resulting bytes are then decoded as
                // an image just as in the byte[] case.
                byte[] b = Base64.decode((String)image, Base64.DEFAULT);
                bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
            }
            else {
                e = new C2SModuleError("invalid argument", C2SModuleError.Code.InvalidArg);
                return e;
            }

            // The handler is pushed only once the arguments are accepted, so rejected calls leave
            // completionHandlerList unchanged.
            completionHandlerList.Push(C2SModuleApi.SnsPost, completionHandler);
            libSocialMedia.postStory(bitmap, message);
            e = new C2SModuleError();
        }

        return e;
    }

    /**
     * vid is required; without an image a plain message is sent with message and appLinkURL, and
     * with an image a template link message is sent, which also needs templateId.
     */
    @Override
    protected C2SModuleError MessageInternal(C2SModuleArgument arguments, C2SModuleCompletionHandler completionHandler) {
        String vid = (String)arguments.getString("vid");
        Object image = arguments.getObject("image");

        C2SModuleError e;

        if (vid == null) {
            e = new C2SModuleError("vid is empty", C2SModuleError.Code.InvalidArg);
        }
        else if (image == null) {
            // message and appLinkURL may be null; they are passed on as read.
            String message = arguments.getString("message");
            String appLinkURL = arguments.getString("appLinkURL");

            completionHandlerList.Push(C2SModuleApi.SnsMessage, completionHandler);
            libSocialMedia.sendMessage(vid, message, appLinkURL);
            e = new C2SModuleError();
        }
        else {
            String templateId = arguments.getString("templateId");
            if (templateId == null) {
                e = new C2SModuleError("invalid argument", C2SModuleError.Code.InvalidArg);
                return e;
            }

            // jsonMetaData is not checked and is passed on even if null.
            String jsonMetaData = arguments.getString("jsonMetaData");

            Bitmap bitmap = null;
            if (image != null) {
                if (image instanceof Bitmap) {
                    bitmap = (Bitmap)image;
                }
                else if (image instanceof byte[]) {
                    byte[] b = (byte[])image;
                    bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
                }
                else if (image instanceof String) {
                    byte[] b = Base64.decode((String)image, Base64.DEFAULT);
                    bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
                }
                else {
                    e = new C2SModuleError("invalid argument", C2SModuleError.Code.InvalidArg);
                    return e;
                }
            }

            String appLinkURL = arguments.getString("appLinkURL");

            // Both send paths push under SnsMessage, so onSendMessage and onSendLinkMessage pop
            // the same key.
            completionHandlerList.Push(C2SModuleApi.SnsMessage, completionHandler);
            libSocialMedia.sendLinkMessage(vid, jsonMetaData, bitmap, templateId, appLinkURL);
            e = new C2SModuleError();
        }

        return e;
    }

    /**
     * Data storage is refused with NotSupported for both load and save, and no handler is stored.
     */
    @Override
    protected C2SModuleError LoadDataInternal(C2SModuleArgument arguments, C2SModuleCompletionHandler completionHandler) {
        return new C2SModuleError("not support", C2SModuleError.Code.NotSupported);
    }

    @Override
    protected C2SModuleError SaveDataInternal(C2SModuleArgument arguments, C2SModuleCompletionHandler completionHandler) {
        return new C2SModuleError("not support", C2SModuleError.Code.NotSupported);
    }
}
