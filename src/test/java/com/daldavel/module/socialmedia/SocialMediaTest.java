package com.daldavel.module.socialmedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.garratix.yxzg.GameActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** SocialMedia with the Kakao backend that it loads by name. */
@RunWith(RobolectricTestRunner.class)
public class SocialMediaTest {
    private final List<String> calls = new ArrayList<>();
    private final List<Object> results = new ArrayList<>();
    private SocialMedia media;

    @BeforeClass
    public static void servers() throws Exception {
        StubServer.useFromThisJvm();
    }

    @Before
    public void setUp() {
        media = new SocialMedia(Robolectric.buildActivity(GameActivity.class).setup().get(), new SocialMediaCallback() {
            public void onLocalUser(int status, String socialMedia, Object error, Object result, Object caller) { record("localUser", status, result); }
            public void onLogin(int status, String socialMedia, Object error, Object result) { record("login", status, result); }
            public void onLogout(int status, String socialMedia, Object error, Object result) { record("logout", status, result); }
            public void onFriends(int status, String socialMedia, Object error, Object result, Object caller) { record("friends", status, result); }
            public void onUnregister(int status, String socialMedia, Object error, Object result) { record("unregister", status, result); }
            public void onSendMessage(int status, String socialMedia, Object error, Object result) { record("sendMessage", status, result); }
            public void onPostStory(int status, String socialMedia, Object error, Object result) { record("postStory", status, result); }
            public void onSendLinkMessage(int status, String socialMedia, Object error, Object result) { record("sendLinkMessage", status, result); }
            public void onCheckBanner(int httpStatus, String bannerName, Object bannerObject, Object socialMedia) { }
            public void onSendPaymentInfo(int status, String socialMedia, Object error, Object result) { }
        });
    }

    private void record(String call, int status, Object result) {
        calls.add(call + " " + status);
        results.add(result);
    }

    @Test
    public void kakaoSignsInAndReachesTheCallbacks() {
        assertTrue(media.initialize(SocialMedia.Kakao, "client-id", "adid", "gaid"));
        media.login();
        assertEquals("login 0", calls.get(0));
        assertEquals(media.getAccessToken(), results.get(0));

        media.localUser();
        assertEquals("localUser 0", calls.get(1));
        assertNotNull(((SocialMediaCallback.User) results.get(1)).user_id);

        media.friends();
        SocialMediaCallback.User[] friends = (SocialMediaCallback.User[]) results.get(2);
        assertTrue(friends.length > 0);

        media.postStory(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), "first clear");
        media.sendMessage(friends[0].user_id, "come play", "https://game.example/invite");
        media.sendLinkMessage(friends[0].user_id, "{}", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), "template-1", "https://game.example");
        media.logout();
        assertEquals(List.of("postStory 0", "sendMessage 0", "sendLinkMessage 0", "logout 0"), calls.subList(3, 7));
    }

    @Test
    public void onlyOneInitializedBackendAnswers() {
        media.login();
        assertTrue(calls.isEmpty());
        assertFalse(media.initialize(4, "client-id", "adid", "gaid"));
        assertTrue(media.initialize(SocialMedia.Kakao, "client-id", "adid", "gaid"));
        assertFalse(media.initialize(SocialMedia.Kakao, "client-id", "adid", "gaid"));
        media.uninitialize();
        media.localUser();
        assertTrue(calls.isEmpty());
        assertTrue(media.initialize(SocialMedia.Kakao, "client-id", "adid", "gaid"));
        media.unregister();
        assertNotEquals("unregister 0", calls.get(0));
    }
}
