package com.miririx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.garratix.yxzg.GameActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** The channel SDK's jobs, through the game activity that creates and initialises it. */
@RunWith(RobolectricTestRunner.class)
public class ChannelSdkTest {
    private final List<String> results = new ArrayList<>();
    private ActivityController<GameActivity> game;
    private NKBaseSDK sdk;

    private final NKListener recorder = new NKListener() {
        public void onInit(int ret, JSONObject result) { results.add("init " + ret); }
        public void onLogin(int ret, JSONObject result) { results.add("login " + ret + " " + result.optString(NKConsts.JsonUUID)); }
        public void onLogout(int ret, JSONObject result) { results.add("logout " + ret); }
        public void onPay(int ret, JSONObject result) { results.add("pay " + ret); }
        public void onQuit(int ret, JSONObject result) { results.add("quit " + ret); }
    };

    @BeforeClass
    public static void servers() throws Exception {
        StubServer.useFromThisJvm();
    }

    @Before
    public void startGame() {
        game = Robolectric.buildActivity(GameActivity.class).setup();
        sdk = NKBaseSDK.getInstance();
        sdk.listener = recorder;
    }

    @Test
    public void initCreatesTheConfiguredSdkAndReportsOk() {
        assertEquals(NKFakeSDK.class, sdk.getClass());
        assertEquals("yxzg", sdk.getGameID());
        assertTrue(ShadowLog.getLogsForTag("GameActivity").stream().anyMatch(l -> l.msg.equals("onInit 0 {\"result\":0}")));
        assertNotNull(NKDeviceUtil.getInstance().getResolution());
    }

    @Test
    public void loginLogoutAndSwitchAccountReportAndLogoutClearsCredentials() {
        sdk.login("z1", "Zone 1");
        NKDataCenter.getInstance().putData(NKConsts.KeyUUID, "u-1");
        NKDataCenter.getInstance().putData(NKConsts.KeyToken, "t-1");
        sdk.logout();
        assertEquals("", NKDataCenter.getInstance().getStringData(NKConsts.KeyUUID));
        assertEquals("", NKDataCenter.getInstance().getStringData(NKConsts.KeyToken));
        sdk.switchAccount("z2", "Zone 2");
        assertEquals(List.of("login 0 1234567890", "logout 0", "logout 0", "login 0 1234567890"), results);
        assertEquals("z2", sdk.getLineID());
    }

    @Test
    public void roleCallsStoreTheRoleAndZone() {
        sdk.createRole("r1", "Hero", "1", "z1", "Zone 1", "Guild", 1000L);
        sdk.roleLevelup("r1", "Hero", "2", "z1", "Zone 1", "Guild", 1000L);
        sdk.roleLoggedIn("r1", "Hero", "3", "z3", "Zone 3", "Guild B", 1000L);
        NKDataCenter data = NKDataCenter.getInstance();
        assertEquals("r1", data.getStringData(NKConsts.KeyRoleID));
        assertEquals("3", data.getStringData(NKConsts.KeyRoleLevel));
        assertEquals("Guild B", data.getStringData(NKConsts.KeyGuildName));
        assertEquals("z3", sdk.getLineID());
        sdk.selectLine("z4", "Zone 4");
        assertEquals("z4", sdk.getLineID());
    }

    @Test
    public void payIsRefusedWithAnAlertUntilLoggedIn() {
        sdk.login("z1", "Zone 1");
        NKPayInfo info = new NKPayInfo("gem100", "100 gems", 600, "x");
        sdk.pay(info);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("必须登录才能支付", shadowOf(alert).getMessage().toString());
        assertNull(sdk.payInfo);
    }

    @Test
    public void payCreatesTheOrderOnThePayServer() throws Exception {
        logIn();
        NKPayInfo first = new NKPayInfo("gem100", "100 gems", 600, "x");
        NKPayInfo second = new NKPayInfo("gem100", "100 gems", 600, "x");
        sdk.pay(first);
        sdk.pay(second);
        awaitOrder(first);
        awaitOrder(second);
        assertFalse(first.getPrepayid().isEmpty());
        assertFalse(first.getTime().isEmpty());
        assertEquals(64, first.getSign().length());
        assertFalse(first.getOrderID().equals(second.getOrderID()));
    }

    @Test
    public void payThatTheServerRefusesEndsWithoutAnOrder() throws Exception {
        logIn();
        NKPayInfo free = new NKPayInfo("gem0", "no gems", 0, "");
        sdk.pay(free);
        Thread.sleep(3000);
        assertNull(free.getOrderID());
    }

    @Test
    public void quitUserCenterAndLifecycleReachTheSdk() {
        sdk.quit();
        sdk.userCenter();
        game.pause().resume().pause().stop().restart().destroy();
        assertEquals(List.of("quit 0"), results);
        for (String call : new String[] {"onPause", "onResume", "onStop", "onRestart", "onDestroy", "onCreate", "onStart"}) {
            assertTrue(call, ShadowLog.getLogsForTag("MiriRix").stream().anyMatch(l -> l.msg.equals(call + ": NKFakeSDK")));
        }
    }

    private void logIn() {
        sdk.login("z1", "Zone 1");
        NKDataCenter.getInstance().putData(NKConsts.KeyUUID, "u-1");
        NKDataCenter.getInstance().putData(NKConsts.KeyAccount, "player");
        sdk.isLogged = true;
    }

    private static void awaitOrder(NKPayInfo info) throws InterruptedException {
        for (int i = 0; i < 200 && info.getOrderID() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(info.getOrderID());
    }
}
