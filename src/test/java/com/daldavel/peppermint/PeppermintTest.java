/*
 * Drives Peppermint's asynchronous hub calls and checks the JSON each one answers with. setUp
 * creates and initialises a Peppermint on a Robolectric activity, which every call needs first.
 * reply() starts a call with a callback and pumps the main looper until that callback has run. The
 * session lives in the "peppermint" shared preferences, so tests act as several users by clearing
 * that file and signing in again (newDevice) and by writing a saved copy back (use).
 */
package com.daldavel.peppermint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import stubserver.StubServer;

/** The hub client against the stand-in hub server, as the hub SNS implementation calls it. */
@RunWith(RobolectricTestRunner.class)
public class PeppermintTest {
    private Activity activity;
    private Peppermint peppermint;

    @BeforeClass
    public static void servers() throws Exception {
        // Runs once, before any test's setUp, so every Peppermint below is created after it.
        StubServer.useFromThisJvm();
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        peppermint = new Peppermint(activity);
        // A game id with mode 0 gives 0; callsWaitForInitialize shows that mode 3 or a null id
        // gives -1, as does any call made before a successful initialize.
        assertEquals(0, peppermint.initializeEx("com.garratix.yxzg", 0));
    }

    /** Waits for the reply of a call, which must have started. */
    public static JSONObject reply(Function<PeppermintCallback, Integer> call) throws Exception {
        // A one-element array lets the callback lambda hand its JSON out, since a lambda can't
        // assign a local variable.
        JSONObject[] box = new JSONObject[1];
        // A start code below zero means no call is under way and no reply will come, so the test
        // fails at once instead of waiting.
        assertTrue(call.apply(json -> box[0] = json) >= 0);
        // Polls every 5 ms for at most 10 seconds, running what is queued on the main looper each
        // time so replies posted there reach the callback; it stops as soon as the box is filled.
        for (long end = System.currentTimeMillis() + 10000; box[0] == null && System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("no reply", box[0]);
        return box[0];
    }

    private JSONObject request(String api, String body) throws Exception {
        JSONObject json = reply(cb -> peppermint.asyncRequest(api, body == null ? null : jsonOf(body), cb));
        // Every reply names its API in "type", which catches an answer to a different request.
        assertEquals(api, json.getString("type"));
        return json;
    }

    /**
     * Turns the checked parse error into an unchecked one so it can be thrown inside the lambda
     * passed to reply().
     */
    private static JSONObject jsonOf(String text) {
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    private SharedPreferences pref() {
        return activity.getSharedPreferences("peppermint", 0);
    }

    /** Signs in as a new device and returns its stored session, to switch back to with use(). */
    private Map<String, ?> newDevice() throws Exception {
        // With the stored session gone, the next auth signs in as a device Peppermint has not
        // seen, giving a new uid.
        pref().edit().clear().commit();
        assertEquals(0, reply(peppermint::auth).getInt("error_code"));
        // The snapshot, uid included, outlives later clears and is what use() writes back.
        return new HashMap<>(pref().getAll());
    }

    private void use(Map<String, ?> device) {
        SharedPreferences.Editor editor = pref().edit().clear();
        // Every stored value is cast to String, so a session holding any other type throws
        // ClassCastException here.
        device.forEach((key, value) -> editor.putString(key, (String) value));
        // commit() writes synchronously, so the next request already sees the switched session.
        editor.commit();
    }

    @Test
    public void callsWaitForInitialize() {
        Peppermint fresh = new Peppermint(activity);
        // Before any initializeEx a request is refused with -1; mode 3 and a null game id are
        // refused too.
        assertEquals(-1, fresh.asyncRequest("user/me", null, json -> { }));
        assertEquals(-1, fresh.initializeEx("com.garratix.yxzg", 3));
        assertEquals(-1, fresh.initializeEx(null, 0));
    }

    @Test
    public void authSignsInAndLogoutEndsTheSession() throws Exception {
        JSONObject auth = reply(peppermint::auth);
        assertEquals("auth", auth.getString("type"));
        assertEquals(0, auth.getInt("error_code"));
        String uid = auth.getString("uid");
        assertFalse(auth.getString("sessionkey").isEmpty());

        assertEquals(uid, request("user/me", null).getString("uid"));
        assertEquals(uid, request("user/" + uid, null).getString("uid"));
        // Of the two ids asked for only the signed-in uid comes back, since "1" is no user, as the
        // 404 below confirms.
        JSONArray users = request("users", "{\"uid_list\":[\"" + uid + "\",\"1\"]}").getJSONArray("user_list");
        assertEquals(1, users.length());
        assertEquals(404, request("user/1", null).getInt("error_code"));

        assertEquals(0, reply(peppermint::logout).getInt("error_code"));
        // After logout the same request answers 401 because no session is left.
        assertEquals(401, request("user/me", null).getInt("error_code"));
        // The device's own account again.
        assertEquals(uid, reply(peppermint::auth).getString("uid"));
    }

    @Test
    public void invitesBothWaysMakeFriendsAndMessagesAreCounted() throws Exception {
        // Two accounts are created in turn; after the second newDevice, b's session is the active
        // one.
        Map<String, ?> a = newDevice();
        String uidA = (String) a.get("uid");
        Map<String, ?> b = newDevice();
        String uidB = (String) b.get("uid");

        // Sent as b to the list "uidA,1": the unknown "1" is skipped and only uidA is echoed,
        // whereas a list of only unknown ids gives 404 at the end of this test.
        JSONObject write = request("message/write", "{\"text\":\"join me\",\"uid\":\"" + uidA + ",1\",\"push\":true,\"invite\":true}");
        assertEquals(uidA, write.getString("uid"));

        use(a);
        JSONObject notifications = request("user/me/notifications", null);
        // b's one invite counts both as a new message and as a new friend request.
        assertEquals(1, notifications.getInt("new_messages"));
        assertEquals(1, notifications.getInt("new_friend_request"));
        assertEquals(1, request("message/noticount", null).getJSONObject("data").getInt("messages_count"));
        JSONArray invitations = request("message/get_invitations", "{\"limit\":50}").getJSONArray("messages");
        assertEquals(uidB, invitations.getJSONObject(0).getString("uid"));
        assertEquals(0, request("friends", null).getJSONArray("friend_list").length());

        // a answering with an invite back is what turns the one-way invite into a friendship.
        request("message/write", "{\"text\":\"ok\",\"uid\":\"" + uidB + "\",\"push\":false,\"invite\":true}");
        JSONObject friend = request("friends", null).getJSONArray("friend_list").getJSONObject(0);
        assertEquals(uidB, friend.getString("uid"));
        // The friendship is marked game_friend, so it is listed under friends/game and not
        // friends/other.
        assertTrue(friend.getBoolean("game_friend"));
        assertEquals(1, request("friends/game", null).getJSONArray("friend_list").length());
        assertEquals(0, request("friends/other", null).getJSONArray("friend_list").length());
        assertEquals(1, request("user/me/notifications", null).getInt("new_friend_count"));
        assertEquals(404, request("message/write", "{\"text\":\"nobody\",\"uid\":\"1\"}").getInt("error_code"));
    }

    @Test
    public void imageUploadPostAndSavedData() throws Exception {
        newDevice();
        // Begins with the PNG signature bytes 0x89 'P' 'N' 'G', then arbitrary bytes.
        byte[] image = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        String url = request("upload/image_with_json", "{\"image\":\"" + Base64.getEncoder().encodeToString(image) + "\"}").getString("img_url");
        // The returned img_url must serve back exactly the uploaded bytes.
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(java.util.Arrays.equals(image, in.readAllBytes()));
        }
        // "***" is not valid Base64, so the upload is refused with 400.
        assertEquals(400, request("upload/image_with_json", "{\"image\":\"***\"}").getInt("error_code"));
        assertFalse(request("wall/write", "{\"text\":\"hello\",\"picture\":\"" + url + "\"}").getString("post_id").isEmpty());

        assertEquals("", request("savedata/download", null).getString("data"));
        assertEquals(0, request("savedata/upload", "{\"data\":\"level=3\",\"hash\":\"h3\"}").getInt("error_code"));
        JSONObject saved = request("savedata/download", null);
        assertEquals("level=3", saved.getString("data"));
        assertEquals("h3", saved.getString("hash"));
        assertFalse(saved.getBoolean("retry_required"));
        // An upload without a hash is refused with 400.
        assertEquals(400, request("savedata/upload", "{\"data\":\"no hash\"}").getInt("error_code"));
    }

    @Test
    public void guestBindMovesTheSignInToTheBoundAccount() throws Exception {
        String formal = (String) newDevice().get("uid");
        String guest = (String) newDevice().get("uid");
        // Arguments swapped, formal first, are refused with a non-zero error code.
        assertNotEquals(0, reply(cb -> peppermint.guestBind(formal, guest, cb)).getInt("error_code"));

        JSONObject bind = reply(cb -> peppermint.guestBind(guest, formal, cb));
        assertEquals("guest/bind", bind.getString("type"));
        assertEquals(formal, bind.getString("uid"));
        // After the bind, auth on this device signs in as formal instead of guest.
        assertEquals(formal, reply(peppermint::auth).getString("uid"));
    }

    @Test
    public void socialServicesAreNotLinked() throws Exception {
        JSONObject profile = reply(cb -> peppermint.socialRequest("facebook", "social/request_user_profile", null, cb));
        assertEquals("social/request_user_profile", profile.getString("type"));
        assertEquals("facebook", profile.getString("service"));
        // A social request and the PGS login both answer 1001 while no service is linked.
        assertEquals(1001, profile.getInt("error_code"));

        JSONObject pgs = reply(peppermint::pgsLoginProc);
        assertEquals(1001, pgs.getInt("error_code"));
        assertFalse(pgs.getBoolean("use_pgs"));
        assertEquals(0, Peppermint.getIsPGS());
    }

    @Test
    public void dialogShowsTheHubPageUntilClosed() throws Exception {
        // Initialised again with mode 2; the dialog page is then expected on the hub-staging host.
        assertEquals(0, peppermint.initializeEx("com.garratix.yxzg", 2));
        JSONObject[] closed = new JSONObject[1];
        assertTrue(peppermint.showDialog("message/view/42", json -> closed[0] = json) >= 0);
        // Idling lets whatever showDialog queued on the main thread run before getDialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(peppermint.getDialog());
        ViewGroup content = peppermint.getDialog().getWindow().getDecorView().findViewById(android.R.id.content);
        WebView page = (WebView) content.getChildAt(0);
        // The page URL is the dialog path after the host's /dialog/ prefix: message/view/42 gives
        // .../dialog/message/view/42.
        assertEquals("https://hub-staging.example/dialog/message/view/42", shadowOf(page).getLastLoadedUrl());

        peppermint.getDialog().dismiss();
        // Once the dismissal is processed, getDialog is null and the callback gets the dialog path
        // as its type with error 0.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(peppermint.getDialog());
        assertEquals("message/view/42", closed[0].getString("type"));
        assertEquals(0, closed[0].getInt("error_code"));
    }
}
