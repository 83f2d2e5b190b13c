/*
 * Checks that SocialMedia forwards calls only while exactly one backend is initialized, using the
 * Kakao backend, with each callback recording its name and status. Calls made before initialize or
 * after uninitialize give no callback at all. initialize refuses both an unknown backend id and a
 * second call while a backend is active.
 */
package com.daldavel.module.socialmedia;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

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
    private SocialMedia media;

    @BeforeClass
    public static void servers() throws Exception {
        StubServer.useFromThisJvm();
    }

    @Before
    public void setUp() {
        // Each answered call adds a "name status" entry. Banner and payment answers are ignored
        // because this test never triggers them.
        media = new SocialMedia(Robolectric.buildActivity(GameActivity.class).setup().get(), new SocialMediaCallback() {
            public void onLocalUser(int status, String socialMedia, Object error, Object result, Object caller) { record("localUser", status); }
            public void onLogin(int status, String socialMedia, Object error, Object result) { record("login", status); }
            public void onLogout(int status, String socialMedia, Object error, Object result) { record("logout", status); }
            public void onFriends(int status, String socialMedia, Object error, Object result, Object caller) { record("friends", status); }
            public void onUnregister(int status, String socialMedia, Object error, Object result) { record("unregister", status); }
            public void onSendMessage(int status, String socialMedia, Object error, Object result) { record("sendMessage", status); }
            public void onPostStory(int status, String socialMedia, Object error, Object result) { record("postStory", status); }
            public void onSendLinkMessage(int status, String socialMedia, Object error, Object result) { record("sendLinkMessage", status); }
            public void onCheckBanner(int httpStatus, String bannerName, Object bannerObject, Object socialMedia) { }
            public void onSendPaymentInfo(int status, String socialMedia, Object error, Object result) { }
        });
    }

    private void record(String call, int status) {
        calls.add(call + " " + status);
    }

    @Test
    public void onlyOneInitializedBackendAnswers() {
        // With no backend initialized, login is dropped without any callback.
        media.login();
        assertTrue(calls.isEmpty());
        // An id that is not a backend SocialMedia knows gives false.
        assertFalse(media.initialize(4, "client-id", "adid", "gaid"));
        assertTrue(media.initialize(SocialMedia.Kakao, "client-id", "adid", "gaid"));
        // A second initialize while Kakao is active gives false, even with the same arguments.
        assertFalse(media.initialize(SocialMedia.Kakao, "client-id", "adid", "gaid"));
        media.uninitialize();
        // After uninitialize, calls are dropped again, just as before the first initialize.
        media.localUser();
        assertTrue(calls.isEmpty());
        // Initializing again after uninitialize is accepted.
        assertTrue(media.initialize(SocialMedia.Kakao, "client-id", "adid", "gaid"));
        media.unregister();
        // The answer is read at once with no waiting, so unregister calls back before it returns.
        // Its status is not 0.
        assertNotEquals("unregister 0", calls.get(0));
    }
}
