/*
 * Runs the channel SDK's login, payment, logout, account switch, quit and lifecycle calls through
 * a GameActivity under Robolectric. Each test clears NKBaseSDK's singleton and resets paying
 * before building the game, so the activity's setup creates and initialises a new SDK that
 * getInstance then returns. Results are read not from return values but from the "GameActivity"
 * log: answers() collects the lines for one callback, and asynchronous calls are awaited with
 * GameStart.waitFor until the wanted number of lines appears.
 */
package com.miririx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.util.Log;

import com.daldavel.module.GameStart;
import com.garratix.yxzg.GameActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

import stubserver.StubServer;

/**
 * The channel SDK's jobs, through the game activity that creates and initialises it; answers are
 * read from what the game's listener logs.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelSdkTest {
    private ActivityController<GameActivity> game;
    private NKBaseSDK sdk;

    @BeforeClass
    public static void servers() throws Exception {
        StubServer.useFromThisJvm();
    }

    @Before
    public void startGame() throws Exception {
        GameStart.clear(NKBaseSDK.class, "mInstance");
        // The paying flag is static, so it is reset for each test; payments are refused until a
        // test sets it true.
        NKChannelSDK.setPaying(false);
        game = Robolectric.buildActivity(GameActivity.class).setup();
        sdk = NKBaseSDK.getInstance();
    }

    @Test
    public void initCreatesTheConfiguredSdkAndReportsOk() {
        assertEquals(NKChannelSDK.class, sdk.getClass());
        assertEquals("yxzg", sdk.getGameID());
        assertEquals(List.of("0 {\"result\":0}"), answers("onInit "));
        assertNotNull(NKDeviceUtil.getInstance().getResolution());
    }

    @Test
    public void loginThenPayGivesOrdersUnpaidThenPaid() throws Exception {
        String login = logIn();
        assertEquals(signedIn(), login);
        assertTrue(sdk.isUserLogged());
        NKPayInfo first = new NKPayInfo("gem100", "100 gems", 600, "x");
        NKPayInfo second = new NKPayInfo("gem500", "500 gems", 3000, "y");
        // With paying off, the first order ends with result 1; after setPaying(true) the second
        // gets 0, and each answer carries its own order's orderID.
        sdk.pay(first);
        GameStart.waitFor(() -> answers("onPay ").size() == 1);
        NKChannelSDK.setPaying(true);
        sdk.pay(second);
        GameStart.waitFor(() -> answers("onPay ").size() == 2);
        assertEquals(List.of("1 {\"result\":1,\"orderID\":\"" + first.getOrderID() + "\"}",
                "0 {\"result\":0,\"orderID\":\"" + second.getOrderID() + "\"}"), answers("onPay "));
        assertNotEquals(first.getOrderID(), second.getOrderID());
        // Each order is also stamped with a time and a signature.
        for (NKPayInfo info : List.of(first, second)) {
            assertFalse(info.getTime().isEmpty());
            assertFalse(info.getSign().isEmpty());
        }
    }

    @Test
    public void loginAgainKeepsTheUserAndARefusedTokenFails() throws Exception {
        logIn();
        String uuid = NKDataCenter.getInstance().getStringData(NKConsts.KeyUUID);
        // Signing in again answers the same way and keeps the stored uuid.
        String again = logIn();
        assertEquals(signedIn(), again);
        assertEquals(uuid, NKDataCenter.getInstance().getStringData(NKConsts.KeyUUID));
        // A stored token the server does not accept makes the next login answer -1.
        NKDataCenter.getInstance().putData(NKConsts.KeyToken, "not the token");
        assertEquals("-1 {\"result\":-1}", logIn());
    }

    @Test
    public void logoutClearsCredentialsAndSwitchAccountSignsInAnotherUser() throws Exception {
        logIn();
        String uuid = NKDataCenter.getInstance().getStringData(NKConsts.KeyUUID);
        sdk.logout();
        // Logout leaves empty strings, not nulls, in the stored uuid and token.
        assertEquals("", NKDataCenter.getInstance().getStringData(NKConsts.KeyUUID));
        assertEquals("", NKDataCenter.getInstance().getStringData(NKConsts.KeyToken));
        assertFalse(sdk.isUserLogged());
        // switchAccount adds a second onLogout and a second onLogin, under a new uuid and the new
        // line z2.
        sdk.switchAccount("z2", "Zone 2");
        GameStart.waitFor(() -> answers("onLogin ").size() == 2);
        assertEquals(signedIn(), answers("onLogin ").get(1));
        assertNotEquals(uuid, NKDataCenter.getInstance().getStringData(NKConsts.KeyUUID));
        assertEquals(List.of("0 {\"result\":0}", "0 {\"result\":0}"), answers("onLogout "));
        assertEquals("z2", sdk.getLineID());
    }

    @Test
    public void payBeforeLoginIsRefusedWithAnAlert() {
        // signed in on an earlier run, with no line chosen yet on this one
        NKDataCenter.getInstance().putData(NKConsts.KeyUUID, "earlier-uuid");
        // With a uuid stored but no login in this run, pay only shows the must-log-in alert.
        sdk.pay(new NKPayInfo("gem100", "100 gems", 600, "x"));
        assertEquals("必须登录才能支付", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Choosing a line is not a login: the second pay gets the same alert and no payInfo is
        // kept.
        sdk.selectLine("z1", "Zone 1");
        sdk.pay(new NKPayInfo("gem100", "100 gems", 600, "x"));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("必须登录才能支付", shadowOf(alert).getMessage().toString());
        assertNull(sdk.payInfo);
    }

    @Test
    public void payThatTheServerRefusesEndsWithoutAnOrder() throws Exception {
        logIn();
        assertTrue(sdk.isUserLogged());
        NKPayInfo free = new NKPayInfo("gem0", "no gems", 0, "");
        sdk.pay(free);
        // The refusal shows only as an error logged under "gRPC"; the order gets no id and the
        // listener no onPay.
        GameStart.waitFor(() -> ShadowLog.getLogsForTag("gRPC").stream().anyMatch(l -> l.type == Log.ERROR));
        assertNull(free.getOrderID());
        assertEquals(List.of(), answers("onPay "));
    }

    @Test
    public void quitUserCenterAndLifecycleReachTheSdk() {
        sdk.quit();
        sdk.userCenter();
        // onCreate and onStart come from setup() in startGame; this chain adds the rest, each
        // logged under "MiriRix" as "<call>: NKChannelSDK".
        game.pause().resume().pause().stop().restart().destroy();
        assertEquals(List.of("0 {\"result\":0}"), answers("onQuit "));
        for (String call : new String[] {"onPause", "onResume", "onStop", "onRestart", "onDestroy", "onCreate", "onStart"}) {
            assertTrue(call, ShadowLog.getLogsForTag("MiriRix").stream().anyMatch(l -> l.msg.equals(call + ": NKChannelSDK")));
        }
    }

    /** Signs in as the game does; answers what onLogin gave the game's listener. */
    private String logIn() throws InterruptedException {
        // Counting answers first and taking the one at that index returns this call's own new
        // answer, not one from an earlier sign-in in the same test.
        int answered = answers("onLogin ").size();
        sdk.login("z1", "Zone 1");
        GameStart.waitFor(() -> answers("onLogin ").size() > answered);
        return answers("onLogin ").get(answered);
    }

    /** The onLogin answer of a sign-in, with the credentials that the SDK stored. */
    private static String signedIn() {
        NKDataCenter data = NKDataCenter.getInstance();
        // Built from the stored credentials, so it matches only if onLogin reported exactly what
        // NKDataCenter kept.
        return String.format("0 {\"result\":0,\"uuid\":\"%s\",\"token\":\"%s\",\"autoCode\":\"%s\"}", data.getStringData(NKConsts.KeyUUID),
                data.getStringData(NKConsts.KeyToken), data.getStringData(NKConsts.KeyAutoCode));
    }

    /** What the game's listener logged for a callback: "ret {json}" each. */
    private static List<String> answers(String callback) {
        // For example, "onInit 0 {"result":0}" with callback "onInit " gives "0 {"result":0}".
        return ShadowLog.getLogsForTag("GameActivity").stream().map(l -> l.msg).filter(m -> m.startsWith(callback))
                .map(m -> m.substring(callback.length())).collect(Collectors.toList());
    }
}
