/*
 * Exercises the SNS statics against the login center and hub servers. Each test restarts the game
 * through start(), which resets the SDK statics that outlive an activity, and then waits for
 * SocialInitialize to appear in the activity's log. Most calls go through await, which requires
 * the call to start with Success and then blocks until the Reply fires. fetch and http play
 * another device or a browser talking to the same servers, so tests can create other players,
 * write messages and read the pages the SDK would show. Statics that are swapped by reflection are
 * put back afterwards.
 */
package com.daldavel.module;

import static com.daldavel.module.GameStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.daldavel.module.activeuser.ActiveUser;
import com.daldavel.module.internal.sns.hub.C2SModuleSnsHub;
import com.daldavel.module.internal.sns.hub.C2SModuleSnsHubDialog;
import com.daldavel.module.internal.sns.kakao.C2SModuleSnsKakao;
import com.daldavel.module.manager.ModuleEngagement;
import com.daldavel.module.manager.ModuleManager;
import com.daldavel.module.mercury.Mercury;
import com.daldavel.module.offerwall.OfferwallData;
import com.daldavel.module.push.Push;
import com.daldavel.module.tracking.C2STrackingManager;
import com.garratix.yxzg.GameActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import stubserver.LoginCenterServer;
import stubserver.StubServer;

/**
 * Sign-in and social through the C2SModuleSns statics, the game activity running: the hub
 * implementation against the stand-in login center and hub, and the Kakao one where the app is
 * set up for Kakao.
 */
@RunWith(RobolectricTestRunner.class)
public class C2SModuleSnsTest {
    /**
     * The app id this test sends when it talks to the servers directly, the same id the game's own
     * requests carry.
     */
    private static final String APP = "com.garratix.yxzg";
    private ActivityController<GameActivity> game;

    @BeforeClass
    public static void servers() throws Exception {
        StubServer.useFromThisJvm();
    }

    @After
    public void gameApp() {
        // Clears the app id stored in the module data, so no test inherits one set by an earlier
        // test.
        ModuleManager.getDatas(game.get()).setAppID(null);
    }

    /** A handler's answer. */
    private static final class Reply implements C2SModuleCompletionHandler {
        C2SModuleArgument result;
        C2SModuleError error;
        /**
         * done is written last, after result and error, and the tests read result and error only
         * once waitFor has seen it.
         */
        boolean done;

        public void onComplete(C2SModuleArgument result, C2SModuleError error) {
            this.result = result;
            this.error = error;
            done = true;
        }
    }

    /** Robolectric's WebView loads nothing: this one keeps what it was told to POST, for the test to load. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * These fields are static because Robolectric creates the shadow and the test has no
         * handle on it. A test sets view to null before a call so it can wait for the next post.
         */
        static WebView view;
        static String url;
        static String posted;
        @RealObject private WebView real;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            view = real;
            PostingWebView.url = url;
            posted = new String(postData, StandardCharsets.UTF_8);
        }
    }

    // A fresh start of the game (the SDK's statics outlive an activity in one JVM), until its initialize is reported.
    private GameActivity start() throws Exception {
        // Clearing social and the handler list makes this start behave like a first launch, even
        // though an earlier test in the JVM already set them.
        C2SModule.social = null;
        C2SModule.completionHandlerList = new C2SModule.C2SModuleCompletionHandlerList();
        // Granted before the activity is built, so the permission is already held when the game
        // starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        game = Robolectric.buildActivity(GameActivity.class).setup();
        // Waits until exactly one SocialInitialize result has been logged. Later counts in a test
        // build on this one.
        waitFor(() -> logged(C2SModuleApi.SocialInitialize).size() == 1);
        return game.get();
    }

    // What the game activity logged for the API's results.
    private static List<String> logged(C2SModuleApi api) {
        // Matches on the prefix, the API name and a trailing space, so an API whose name is a
        // prefix of another's is not counted with it.
        return ShadowLog.getLogsForTag("GameActivity").stream().map(l -> l.msg)
                .filter(m -> m.startsWith("C2SModuleResult " + api + " ")).collect(Collectors.toList());
    }

    /** Calls an API, which must start, and waits for its answer. */
    private static Reply await(Function<C2SModuleCompletionHandler, C2SModuleError> call) throws Exception {
        Reply reply = new Reply();
        // A call that is refused at once fails here, instead of leaving waitFor to wait for an
        // answer that never comes.
        assertEquals(C2SModuleError.Code.Success, call.apply(reply).getCode());
        waitFor(() -> reply.done);
        return reply;
    }

    private static C2SModuleArgument item(C2SModuleArgument result, String key, int index) {
        // Lists in a result are Object arrays of nested arguments, so item(result, "list", 0) is
        // the first user. A missing key or an index out of range ends in an exception.
        return (C2SModuleArgument) ((Object[]) result.getObject(key))[index];
    }

    private static String settings() throws Exception {
        // The same settings file the game initializes from, so initializing again with it repeats
        // the game's own setup.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("c2smodule.json")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    // A request as a browser or another device makes it; a GET when body is null.
    private static byte[] fetch(String url, String body, String... headers) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Headers alternate name and value, so an odd count would index past the end of the array.
        for (int i = 0; i < headers.length; i += 2) {
            conn.setRequestProperty(headers[i], headers[i + 1]);
        }
        if (body != null) {
            // Enabling output and writing a body makes HttpURLConnection send a POST. Without a
            // body the request stays a GET.
            conn.setDoOutput(true);
            conn.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws on an error status, so a failed request fails the test rather than
        // returning an error page.
        try (InputStream in = conn.getInputStream()) {
            return in.readAllBytes();
        }
    }

    private static String http(String url, String body, String... headers) throws Exception {
        return new String(fetch(url, body, headers), StandardCharsets.UTF_8);
    }

    /** Another player on another device, signed in to the hub and the login center: {uid, hub session, vid}. */
    private static String[] otherPlayer() throws Exception {
        // A random device id makes each call a separate player, never the game's own device.
        String device = UUID.randomUUID().toString();
        JSONObject auth = new JSONObject(http("https://hub.example/api/auth", "{\"device\":\"" + device + "\"}", "X-Peppermint-App", APP));
        // Signs the same hub account in at the login center for that device, which is where its
        // vid comes from.
        JSONObject login = new JSONObject(http("https://logincenter.example/login", new JSONObject().put("appid", APP).put("did", device)
                .put("platform", "hub").put("uid", auth.getString("uid")).put("token", auth.getString("sessionkey")).toString()));
        return new String[] {auth.getString("uid"), auth.getString("sessionkey"), login.getString("vid")};
    }

    private static void press(Dialog dialog, String label) {
        // Matches the first TextView whose whole text equals the label.
        View button = GameStart.find(dialog.getWindow().getDecorView(), v -> v instanceof TextView && label.equals(((TextView) v).getText().toString()));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    @Test
    public void initializeAsksTheLoginCenterWhetherTheDeviceSignedInBefore() throws Exception {
        GameActivity activity = start();
        // On a first start with nothing kept, the login center does not know the device.
        assertTrue(logged(C2SModuleApi.SocialInitialize).get(0).contains("isAuthorized:false"));
        // Signing in once makes the device known to the login center.
        assertNotNull(await(h -> C2SModuleSns.Login("{}", h)).result.getString("uid"));

        // the app's data gone, the device the same: the login center knows it signed in
        activity.getPreferences(0).edit().clear().commit();
        C2SModuleSocial.Initialize(settings());
        waitFor(() -> logged(C2SModuleApi.SocialInitialize).size() == 2);
        String again = logged(C2SModuleApi.SocialInitialize).get(1);
        assertTrue(again, again.contains("isAuthorized:true") && again.contains("autoLoginType:authorized"));
        // Having learned the authorization from the login center, the SDK keeps it in the
        // preferences.
        assertTrue(activity.getPreferences(0).getBoolean(C2SModuleSns.IS_AUTHORIZED, false));

        // then the kept state is read, a kept guest session first
        C2SModuleSns.SetGuestUserInfo("{\"guestVid\":\"1\",\"guestSessionToken\":\"k\"}");
        C2SModuleSocial.Initialize(settings());
        waitFor(() -> logged(C2SModuleApi.SocialInitialize).size() == 3);
        String guest = logged(C2SModuleApi.SocialInitialize).get(2);
        assertTrue(guest, guest.contains("isAuthorized:true") && guest.contains("autoLoginType:guest"));
    }

    @Test
    @Config(shadows = PostingWebView.class)
    public void hubLoginSessionLogoutAndTheSelectOfAnAccountBoundElsewhere() throws Exception {
        start();
        // Before login, Session is refused synchronously. Its handler calls fail, so any answer
        // would break the test.
        assertEquals(C2SModuleError.Code.NeedLogin, C2SModuleSns.Session("{}", (r, e) -> fail()).getCode());
        Reply hub = await(h -> {
            C2SModuleError started = C2SModuleSns.Login(new C2SModuleArgument(), h);
            // A second Login made while the first is still running returns OperationPending. The
            // first call's error is what gets returned, so await still checks it.
            assertEquals(C2SModuleError.Code.OperationPending, C2SModuleSns.Login("{\"type\":\"guest\"}").getCode());
            return started;
        });
        String vid = hub.result.getString("vid");
        String uid = hub.result.getString("uid");
        String token = hub.result.getString("sessionToken");
        assertNotNull(uid);
        assertNotNull(hub.result.getString("uidSession"));
        // Session hands back the same token the login gave and logs it.
        assertEquals(token, await(h -> C2SModuleSns.Session("{}", h)).result.getString("sessionToken"));
        assertTrue(logged(C2SModuleApi.SnsSession).get(0).contains("sessionToken:" + token));
        // the logout ended the login center's session too
        assertNull(await(h -> C2SModuleSns.Logout("{}", h)).error);
        assertEquals(C2SModuleError.Code.NeedLogin, C2SModuleSns.Session("{}", (r, e) -> fail()).getCode());
        // The old session key, sent straight to the login center's logout.
        JSONObject stale = new JSONObject().put("appid", APP).put("did", ActiveUser.getDID()).put("vid", vid).put("sessionkey", token);
        // errno 10 for that key shows the SDK's logout already ended the session there.
        assertEquals(10, new JSONObject(http("https://logincenter.example/logout", stale.toString())).getInt("errno"));

        // a new guest, then the hub account again, which is bound to the first vid: the player picks one
        String guestVid = await(h -> C2SModuleSns.Login("{\"type\":\"guest\"}", h)).result.getString("vid");
        assertNotEquals(vid, guestVid);
        // The hub account is bound to the first vid, so Login does not sign in and answers with a
        // select result that names both vids.
        C2SModuleArgument select = await(h -> C2SModuleSns.Login("{}", h)).result;
        assertEquals("select", select.getString("type"));
        assertEquals(guestVid, select.getString("currentVid"));
        assertEquals(vid, select.getString("usedVid"));
        // Reset so the wait below sees only the post made by the select page.
        PostingWebView.view = null;
        Reply kept = new Reply();
        // Login of type select takes both vids back and opens the choosing page, whose POST the
        // shadow captures.
        C2SModuleSns.Login("{\"type\":\"select\",\"currentVidData\":{\"vid\":\"" + guestVid + "\"},\"usedVidData\":{\"vid\":\"" + vid + "\"}}", kept);
        waitFor(() -> PostingWebView.view != null);
        // the page the dialog loads, which shows both accounts, the hub one with its hub id
        String page = http(PostingWebView.url, PostingWebView.posted);
        assertTrue(page, page.contains("user" + uid));
        String keep = "c2s://logincenter?vid=" + guestVid;
        assertTrue(page, page.contains(keep));
        // loaded, then the player picks this device's guest vid
        WebViewClient client = shadowOf(PostingWebView.view).getWebViewClient();
        // The client callbacks fire in the order a real load would give them. The choice link is
        // then handed to shouldOverrideUrlLoading as if the player had tapped it.
        client.onLoadResource(PostingWebView.view, PostingWebView.url);
        client.onPageFinished(PostingWebView.view, PostingWebView.url);
        client.shouldOverrideUrlLoading(PostingWebView.view, keep);
        waitFor(() -> kept.done);
        assertNull(kept.error);
        // The vid is the guest's while the uid is the hub account's, so the hub account now sits
        // on the guest vid.
        assertEquals(guestVid, kept.result.getString("vid"));
        assertEquals(uid, kept.result.getString("uid"));
        // While signed in, a guest login is refused with NeedLogin.
        assertEquals(C2SModuleError.Code.NeedLogin, C2SModuleSns.Login("{\"type\":\"guest\"}", new Reply()).getCode());

        // an SNS that could not start (the app is unknown to the services) refuses a hub login at once
        C2SModuleSocial.Initialize("{\"appId\":\"com.unknown.app\"}");
        waitFor(() -> logged(C2SModuleApi.SocialInitialize).size() == 2);
        assertEquals(C2SModuleError.Code.FailOperation, C2SModuleSns.Login("{}", (r, e) -> fail()).getCode());
    }

    @Test
    public void friendsUsersMessagesPostsAndSavedData() throws Exception {
        GameActivity activity = start();
        C2SModuleArgument me = await(h -> C2SModuleSns.Login("{}", h)).result;
        String[] other = otherPlayer();
        // The other player writes an invite to this user's uid directly on the hub, using their
        // own uid and session headers.
        http("https://hub.example/api/message/write", "{\"text\":\"join me\",\"uid\":\"" + me.getString("uid") + "\",\"invite\":true}",
                "X-Peppermint-App", APP, "X-Peppermint-Uid", other[0], "X-Peppermint-Session", other[1]);

        // That one message shows up as the message count, as the new message and request counts on
        // the user, and as an invitation from the other uid.
        assertEquals(1, await(h -> C2SModuleSns.User("{\"type\":\"message\"}", h)).result.getInteger("messageCount"));
        C2SModuleArgument user = item(await(h -> C2SModuleSns.User("{}", h)).result, "list", 0);
        assertEquals(me.getString("vid"), user.getString("vid"));
        assertEquals(1, user.getInteger("newMessageCount"));
        assertEquals(1, user.getInteger("newRequestCount"));
        assertEquals(other[0], item(await(h -> C2SModuleSns.Friends("{\"type\":\"getInvitations\"}", h)).result, "messages", 0).getString("uid"));

        // an invite back, to the other player's vid, makes them friends
        C2SModuleArgument sent = await(h -> C2SModuleSns.Message("{\"vid\":\"" + other[2] + "\",\"message\":\"ok\",\"invite\":true}", h)).result;
        assertEquals(List.of(other[0]), Arrays.asList((Object[]) sent.getObject("uid")));
        assertEquals(List.of(other[2]), Arrays.asList((Object[]) sent.getObject("vid")));
        C2SModuleArgument friends = await(h -> C2SModuleSns.Friends("{}", h)).result;
        // After the invite back, the other player is a game friend and the other list is empty.
        assertEquals(other[2], item(friends, "game", 0).getString("vid"));
        assertEquals(0, ((Object[]) friends.getObject("other")).length);
        // The users come back in the order their vids were asked for.
        C2SModuleArgument users = await(h -> C2SModuleSns.User("{\"vid\":[\"" + other[2] + "\",\"" + me.getString("vid") + "\"]}", h)).result;
        assertEquals(other[0], item(users, "list", 0).getString("uid"));
        assertEquals(me.getString("vid"), item(users, "list", 1).getString("vid"));

        // a post with an image: the image is uploaded and the wall shows it
        byte[] image = {(byte) 0x89, 'P', 'N', 'G', 7, 7};
        C2SModuleArgument post = new C2SModuleArgument();
        post.put("message", "first clear");
        post.put("image", image);
        assertNull(await(h -> C2SModuleSns.Post(post, h)).error);
        // The hub keeps its uid and session in its own preferences file. The test reads them to
        // view the wall as this user.
        SharedPreferences hub = activity.getSharedPreferences("peppermint", 0);
        String wall = http("https://hub.example/dialog/wall", null, "X-Peppermint-App", APP,
                "X-Peppermint-Uid", hub.getString("uid", null), "X-Peppermint-Session", hub.getString("sessionkey", null));
        // The wall shows the post's text followed by an img tag. Group 1 is the image source,
        // fetched to compare its bytes with those uploaded.
        Matcher picture = Pattern.compile("first clear <img src=\"([^\"]+)\"").matcher(wall);
        assertTrue(wall, picture.find());
        assertTrue(Arrays.equals(image, fetch(picture.group(1), null)));

        C2SModuleArgument save = new C2SModuleArgument();
        save.put("data", "stage=7");
        save.put("hash", "h7");
        assertNull(await(h -> C2SModuleSns.SaveData(save, h)).error);
        // LoadData accepts a null argument and returns the saved data and hash unchanged.
        C2SModuleArgument loaded = await(h -> C2SModuleSns.LoadData(null, h)).result;
        assertEquals("stage=7", loaded.getString("data"));
        assertEquals("h7", loaded.getString("hash"));
    }

    @Test
    public void aSanctionedDeviceSeesTheNoticeThenGoesOnOrQuits() throws Exception {
        GameActivity activity = start();
        // the login center warns this device
        LoginCenterServer.sanction(ActiveUser.getDID(), 2, "Warning", "This device was reported for breaking the terms of service.", "OK");
        Reply warned = new Reply();
        // Login still starts with Success, and the sanction appears as a hub dialog that shows the
        // notice text.
        assertEquals(C2SModuleError.Code.Success, C2SModuleSns.Login("{}", warned).getCode());
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof C2SModuleSnsHubDialog);
        Dialog warning = ShadowDialog.getLatestDialog();
        assertNotNull(GameStart.find(warning.getWindow().getDecorView(), v -> v instanceof TextView
                && ((TextView) v).getText().toString().startsWith("This device was reported")));
        press(warning, "OK");
        waitFor(() -> warned.done);
        // Pressing OK ends the login with FailOperation, closes the notice and leaves the activity
        // running.
        assertEquals(C2SModuleError.Code.FailOperation, warned.error.getCode());
        assertFalse(warning.isShowing());
        assertFalse(activity.isFinishing());

        // suspended: the notice's button ends the game
        LoginCenterServer.sanction(ActiveUser.getDID(), 1, "Account suspended", "This device is suspended for breaking the terms of service.", "Close game");
        Reply suspended = new Reply();
        assertEquals(C2SModuleError.Code.Success, C2SModuleSns.Login("{\"type\":\"guest\"}", suspended).getCode());
        // Even a guest login meets the sanction. Its answer can come before the button is pressed,
        // and the wait also requires a dialog other than the earlier warning.
        waitFor(() -> suspended.done && ShadowDialog.getLatestDialog() != warning && ShadowDialog.getLatestDialog() instanceof C2SModuleSnsHubDialog);
        assertEquals(C2SModuleError.Code.FailOperation, suspended.error.getCode());
        press(ShadowDialog.getLatestDialog(), "Close game");
        // The suspension notice's button finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void kakaoSignsInAndReachesFriendsTheUserStoryAndMessages() throws Exception {
        // set up for Kakao, as a game is with its Kakao app's ids
        Field instance = C2SModuleAppInfo.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        Object hubApp = instance.get(null);
        instance.set(null, new C2SModuleAppInfo() {
            @Override
            public String getKaKaoClientId() {
                return "kakao-client-1";
            }
        });
        try {
            start();
            assertTrue(C2SModule.sns instanceof C2SModuleSnsKakao);
            C2SModuleArgument login = await(h -> C2SModuleSns.Login("{}", h)).result;
            assertEquals("88120001", login.getString("vid"));
            // Session hands back the token that the Kakao login gave.
            assertEquals(login.getString("sessionToken"), await(h -> C2SModuleSns.Session("{}", h)).result.getString("sessionToken"));

            C2SModuleArgument friends = await(h -> C2SModuleSns.Friends("{}", h)).result;
            // Friends lists two game friends, in this order, and one other.
            assertEquals(List.of("88120002", "88120004"), Arrays.stream((Object[]) friends.getObject("game"))
                    .map(f -> ((C2SModuleArgument) f).getString("vid")).collect(Collectors.toList()));
            assertEquals("88120003", item(friends, "other", 0).getString("vid"));
            assertEquals("Mina", item(await(h -> C2SModuleSns.User("{}", h)).result, "list", 0).getString("nickName"));

            C2SModuleArgument story = new C2SModuleArgument();
            story.put("message", "first clear");
            // The story image is a Bitmap here, where the hub post took raw bytes.
            story.put("image", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
            assertNull(await(h -> C2SModuleSns.Post(story, h)).error);
            assertNull(await(h -> C2SModuleSns.Message("{\"vid\":\"88120002\",\"message\":\"come play\"}", h)).error);
            // A message made of a template id and an image instead of text.
            C2SModuleArgument link = new C2SModuleArgument();
            link.put("vid", "88120002");
            link.put("image", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
            link.put("templateId", "template-1");
            assertNull(await(h -> C2SModuleSns.Message(link, h)).error);
            // The same text message to the other game friend fails with FailOperation.
            assertEquals(C2SModuleError.Code.FailOperation,
                    await(h -> C2SModuleSns.Message("{\"vid\":\"88120004\",\"message\":\"come play\"}", h)).error.getCode());

            assertNull(await(h -> C2SModuleSns.Logout("{}", h)).error);
            // Logout clears the SDK's vid.
            assertNull(C2SModule.getVID());
        } finally {
            instance.set(null, hubApp);
        }
    }

    @Test
    public void snsCallsOfTheGameAndTheLoginStateHandedToTheOtherModules() throws Exception {
        GameActivity activity = start();
        // a guest session the game kept from an earlier install
        JSONObject earlier = new JSONObject(http("https://logincenter.example/guestlogin",
                new JSONObject().put("appid", APP).put("did", ActiveUser.getDID()).toString()));
        String vid = earlier.getString("vid");
        // A guest vid without its session token is refused.
        assertEquals(C2SModuleError.Code.InvalidArg, C2SModuleSns.SetGuestUserInfo("{\"guestVid\":\"" + vid + "\"}").getCode());
        C2SModuleArgument kept = new C2SModuleArgument();
        kept.put("guestVid", vid);
        kept.put("guestSessionToken", earlier.getString("sessionkey"));
        C2SModuleSns.SetGuestUserInfo(kept);
        // type remove deletes the kept guest vid from the activity preferences, so it is set again
        // before the login.
        C2SModuleSns.SetGuestUserInfo("{\"type\":\"remove\"}");
        assertFalse(activity.getPreferences(0).contains(C2SModuleSnsHub.getGuestVidKey()));
        assertEquals(C2SModuleError.Code.Success, C2SModuleSns.SetGuestUserInfo(kept).getCode());
        // The guest login reuses the kept vid instead of creating a new one.
        C2SModuleArgument guest = await(h -> C2SModuleSns.Login("{\"type\":\"guest\"}", h)).result;
        assertEquals(vid, guest.getString("vid"));
        // the vid goes to push, tracking and the login user info
        Field pushPrefs = Push.class.getDeclaredField("prefs");
        pushPrefs.setAccessible(true);
        SharedPreferences push = (SharedPreferences) pushPrefs.get(C2SModule.push.libPush);
        assertEquals(vid, C2SModule.getVID());
        assertEquals(vid, push.getString("vid", null));
        assertEquals(vid, C2STrackingManager.GetVid());
        assertEquals(guest.getString("sessionToken"), C2SModuleLoginUserInfo.getInstance().getVidSessionKey());
        assertEquals("guest", C2SModuleSns.GetLoginType());

        // the hub account joins the guest vid; its uid goes to promotion, offerwall and the login user info
        C2SModuleArgument hub = await(h -> C2SModuleSns.Login("{}", h)).result;
        String uid = hub.getString("uid");
        assertEquals(vid, hub.getString("vid"));
        Field mercuryUid = Mercury.class.getDeclaredField("uid");
        mercuryUid.setAccessible(true);
        assertEquals(uid, C2SModule.social.uid);
        // Mercury's uid is a static field, so it is read with get(null).
        assertEquals(uid, mercuryUid.get(null));
        assertEquals(uid, OfferwallData.getUID());
        assertEquals(uid, C2SModuleLoginUserInfo.getInstance().getUid());
        assertEquals(hub.getString("uidSession"), C2SModuleLoginUserInfo.getInstance().getUidSessionKey());
        assertEquals("platform", C2SModuleSns.GetLoginType());

        // one hub page at a time, answered when it closes
        Reply shown = new Reply();
        assertEquals(C2SModuleError.Code.Success, C2SModuleSns.Show("{\"type\":\"friends\"}", shown).getCode());
        // While the friends page is open, a second Show returns OperationPending.
        assertEquals(C2SModuleError.Code.OperationPending, C2SModuleSns.Show("{\"type\":\"message\"}").getCode());
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        waitFor(() -> shown.done);
        // Closing the page answers with neither a result nor an error.
        assertTrue(shown.result == null && shown.error == null);

        // Google+ cannot be linked here; other services need no connect
        C2SModuleArgument googleplus = new C2SModuleArgument();
        googleplus.put("service", "googleplus");
        Reply connect = await(h -> C2SModuleSns.Connect(googleplus, h));
        // The refused connect still gives a result of type connect, while another service is
        // accepted at once with Success.
        assertEquals(C2SModuleError.Code.FailOperation, connect.error.getCode());
        assertEquals("connect", connect.result.getString("type"));
        assertEquals(C2SModuleError.Code.Success, C2SModuleSns.Connect("{\"service\":\"facebook\"}", (r, e) -> fail()).getCode());
        // the Play Games sign-in answers its caller, and the initialize is not answered again
        C2SModuleArgument pgs = await(h -> C2SModuleSns.PGSLoginProc("{\"from\":\"game\"}", h)).result;
        // PGSLoginProc echoes from back and reports isPGSLogin as false. The SocialInitialize
        // count staying at 1 shows initialize is not answered again.
        assertEquals("game", pgs.getString("from"));
        assertFalse(pgs.getBoolean("isPGSLogin"));
        assertEquals(1, logged(C2SModuleApi.SocialInitialize).size());
        // Unregister is refused at once with NotSupported.
        assertEquals(C2SModuleError.Code.NotSupported, C2SModuleSns.Unregister("{}", (r, e) -> fail()).getCode());

        // the logout takes back what the login handed on (the engagement module marks its own logins)
        ModuleEngagement.setIsLoggedIn(true);
        // Logout with a null argument clears the vid from the SDK, push, tracking and the login
        // user info, clears social's uid, and leaves the login type at authorized.
        assertNull(await(h -> C2SModuleSns.Logout((C2SModuleArgument) null, h)).error);
        assertNull(C2SModule.getVID());
        assertNull(C2SModule.social.uid);
        assertNull(push.getString("vid", null));
        assertNull(C2STrackingManager.GetVid());
        assertNull(C2SModuleLoginUserInfo.getInstance().getVid());
        assertFalse(ModuleEngagement.getIsLoggedIn());
        assertEquals("authorized", C2SModuleSns.GetLoginType());
    }
}
