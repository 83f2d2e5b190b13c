/*
 * Sends login-center commands through C2SModuleNetwork.processNetworkTask to the server StubServer
 * runs in this JVM and checks the typed responses. Each test starts from a fresh Peppermint
 * sign-in, whose uid and session key serve as the hub account and its token. A device id first
 * gets a guest vid and session key. Hub login then binds the hub account to that vid, after which
 * prelogin, uid and vid lookups, update and logout are checked, with errno 0 on success and other
 * codes on refusal.
 */
package com.daldavel.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.daldavel.module.C2SModuleNetwork.RequestNetworkCmd;
import com.daldavel.module.C2SModuleNetwork.ResponseGetuidData;
import com.daldavel.module.C2SModuleNetwork.ResponseGetvidData;
import com.daldavel.module.C2SModuleNetwork.ResponseGuestloginData;
import com.daldavel.module.C2SModuleNetwork.ResponseLoginData;
import com.daldavel.module.C2SModuleNetwork.ResponseLogoutData;
import com.daldavel.module.C2SModuleNetwork.ResponsePreloginData;
import com.daldavel.module.C2SModuleNetwork.ResponseUpdateData;
import com.daldavel.peppermint.Peppermint;
import com.daldavel.peppermint.PeppermintTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

import stubserver.StubServer;

/** The login-center client against the stand-in login center, with hub sign-ins from Peppermint. */
@RunWith(RobolectricTestRunner.class)
public class C2SModuleNetworkTest {
    private Activity activity;
    private String hubUid;
    private String hubToken;

    @BeforeClass
    public static void servers() throws Exception {
        StubServer.useFromThisJvm();
    }

    @Before
    public void signInToTheHub() throws Exception {
        // A set-up activity supplies the Context and the preferences that Peppermint uses.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Clearing the peppermint preferences first keeps anything stored by an earlier test out
        // of this sign-in.
        activity.getSharedPreferences("peppermint", 0).edit().clear().commit();
        Peppermint peppermint = new Peppermint(activity);
        peppermint.initializeEx("com.garratix.yxzg", 0);
        // auth's JSON reply gives the hub uid and its session key; the key is sent later as the
        // login token.
        JSONObject auth = PeppermintTest.reply(peppermint::auth);
        hubUid = auth.getString("uid");
        hubToken = auth.getString("sessionkey");
    }

    /**
     * Builds the body from appid, did and name-value pairs given in turn. An odd count of fields
     * throws ArrayIndexOutOfBoundsException when the last value is read.
     */
    private Object send(RequestNetworkCmd cmd, String did, Object... fields) throws Exception {
        JSONObject body = new JSONObject().put("appid", "com.garratix.yxzg").put("did", did);
        for (int i = 0; i < fields.length; i += 2) {
            body.put((String) fields[i], fields[i + 1]);
        }
        // The response comes back as Object, and each caller casts it to the type that matches
        // cmd.
        return C2SModuleNetwork.processNetworkTask(activity, cmd, body);
    }

    private ResponseGuestloginData guest(String did) throws Exception {
        // A guest login needs only did, country and language. errno 0 is asserted here so every
        // caller starts from a working guest.
        ResponseGuestloginData guest = (ResponseGuestloginData) send(RequestNetworkCmd.LoginCenter_GuestLogin, did, "country", "KR", "language", "ko");
        assertEquals(0, guest.errno);
        return guest;
    }

    /**
     * Hub login sends the hub uid and a token together with the guest's vid and session key, so
     * the server can tie the account to that vid.
     */
    private ResponseLoginData login(String did, String vid, String sessionkey, String token) throws Exception {
        return (ResponseLoginData) send(RequestNetworkCmd.LoginCenter_Login, did, "platform", "hub", "uid", hubUid, "token", token,
                "vid", vid, "sessionkey", sessionkey, "country", "KR", "language", "ko");
    }

    @Test
    public void guestUpgradedByHubLoginThenMappedAndLoggedOut() throws Exception {
        // A random did keeps each test's devices apart on the shared server.
        String did = UUID.randomUUID().toString();
        ResponsePreloginData before = (ResponsePreloginData) send(RequestNetworkCmd.LoginCenter_preLogin, did);
        assertEquals(0, before.errno);
        // A new device has no vid yet, so prelogin answers with an empty one.
        assertEquals("", before.vid);

        ResponseGuestloginData guest = guest(did);
        ResponseLoginData login = login(did, guest.vid, guest.sessionkey, hubToken);
        assertEquals(0, login.errno);
        // Login keeps the guest's vid but issues a new session key.
        assertEquals(guest.vid, login.vid);
        assertNotEquals(guest.sessionkey, login.sessionkey);

        ResponsePreloginData after = (ResponsePreloginData) send(RequestNetworkCmd.LoginCenter_preLogin, did);
        assertEquals(guest.vid, after.vid);
        // Prelogin for this did now reports the hub platform and uid.
        assertEquals("hub", after.platform);
        assertEquals(hubUid, after.uid);

        ResponseGetuidData uids = (ResponseGetuidData) send(RequestNetworkCmd.LoginCenter_GetUid, did, "vid", login.vid, "sessionkey", login.sessionkey,
                "platform", "hub", "vid_list", new JSONArray().put(login.vid).put("1"));
        // The vid list maps to uids in order. The bound vid gives the hub uid, and vid 1, bound to
        // no hub account, gives 0.
        assertEquals(hubUid, uids.uid_list.getString(0));
        assertEquals("0", uids.uid_list.getString(1));
        ResponseGetvidData vids = (ResponseGetvidData) send(RequestNetworkCmd.LoginCenter_GetVid, did, "vid", login.vid, "sessionkey", login.sessionkey,
                "platform", "hub", "uid_list", new JSONArray().put(hubUid));
        assertEquals(login.vid, vids.vid_list.getString(0));

        // Logout works once. Repeating it with the same session key gives errno 10, the same code
        // the stale-key cases get.
        assertEquals(0, ((ResponseLogoutData) send(RequestNetworkCmd.LoginCenter_Logout, did, "vid", login.vid, "sessionkey", login.sessionkey)).errno);
        assertEquals(10, ((ResponseLogoutData) send(RequestNetworkCmd.LoginCenter_Logout, did, "vid", login.vid, "sessionkey", login.sessionkey)).errno);
    }

    @Test
    public void accountBoundElsewhereIsSelectedThenUpdated() throws Exception {
        String first = UUID.randomUUID().toString();
        ResponseGuestloginData firstGuest = guest(first);
        ResponseLoginData bound = login(first, firstGuest.vid, firstGuest.sessionkey, hubToken);

        String second = UUID.randomUUID().toString();
        ResponseGuestloginData secondGuest = guest(second);
        // The hub account is already bound to the first device's vid, so this login selects it. It
        // returns errno 0, an empty session key, the first guest's vid and a url ending in
        // /select.
        ResponseLoginData select = login(second, secondGuest.vid, secondGuest.sessionkey, hubToken);
        assertEquals(0, select.errno);
        assertEquals("", select.sessionkey);
        assertEquals(firstGuest.vid, select.vid);
        assertTrue(select.url.endsWith("/select"));

        // update_vid moves the hub account to the second guest's vid, which the vid lookup below
        // confirms.
        ResponseUpdateData update = (ResponseUpdateData) send(RequestNetworkCmd.LoginCenter_Update, second, "vid", secondGuest.vid,
                "sessionkey", secondGuest.sessionkey, "platform", "hub", "uid", hubUid, "token", hubToken, "update_vid", secondGuest.vid);
        assertEquals(0, update.errno);
        assertEquals(secondGuest.vid, update.vid);
        ResponseGetvidData vids = (ResponseGetvidData) send(RequestNetworkCmd.LoginCenter_GetVid, second, "vid", update.vid, "sessionkey", update.sessionkey,
                "platform", "hub", "uid_list", new JSONArray().put(hubUid));
        assertEquals(secondGuest.vid, vids.vid_list.getString(0));
        // The first device's vid lost the hub account; its own session goes on.
        ResponseGetuidData uids = (ResponseGetuidData) send(RequestNetworkCmd.LoginCenter_GetUid, first, "vid", bound.vid, "sessionkey", bound.sessionkey,
                "platform", "hub", "vid_list", new JSONArray().put(bound.vid));
        // The first vid now maps to 0 for hub.
        assertEquals("0", uids.uid_list.getString(0));
    }

    @Test
    public void staleKeysAndBadHubTokensAreRefused() throws Exception {
        String did = UUID.randomUUID().toString();
        ResponseGuestloginData guest = guest(did);
        // A repeat guest login with the vid alone returns that same vid.
        ResponseGuestloginData again = (ResponseGuestloginData) send(RequestNetworkCmd.LoginCenter_GuestLogin, did, "vid", guest.vid);
        assertEquals(guest.vid, again.vid);
        // After that repeat, the first session key is stale. Sending it is refused with errno 10,
        // and a hub login with it gets the same code.
        assertEquals(10, ((ResponseGuestloginData) send(RequestNetworkCmd.LoginCenter_GuestLogin, did, "vid", guest.vid, "sessionkey", guest.sessionkey)).errno);
        assertEquals(10, login(did, guest.vid, guest.sessionkey, hubToken).errno);
        // With the current key but a wrong hub token, login fails with errno 103 instead.
        assertEquals(103, login(did, again.vid, again.sessionkey, "not-the-token").errno);
    }
}
