package com.daldavel.module.activeuser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldavel.module.activeuser.checkpermission.CheckPermission;
import com.daldavel.module.activeuser.checkpermission.CheckPermissionUILayout;
import com.daldavel.module.activeuser.useragree.AgreementUIActivity;
import com.daldavel.module.manager.ModuleManager;
import com.garratix.yxzg.GameActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** ActiveUser's start-up checks, notices and terms, on the game activity, with the stand-in ActiveUser server. */
@RunWith(RobolectricTestRunner.class)
public class ActiveUserTest {
    private final List<Integer> results = new ArrayList<>();
    private final List<String> notices = new ArrayList<>();
    private GameActivity game;
    private ActiveUser activeUser;

    @BeforeClass
    public static void servers() throws Exception {
        StubServer.useFromThisJvm();
    }

    @Before
    public void setUp() throws Exception {
        Field instance = CheckPermission.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        activeUser = new ActiveUser(game);
        activeUser.setServerId(null);
        activeUser.setActiveUserNotifier(results::add);
    }

    private void grantPhone() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private static TextView text(View view, String pattern) {
        if (view instanceof TextView && ((TextView) view).getText().toString().matches(pattern)) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = text(((ViewGroup) view).getChildAt(i), pattern);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void press(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    private static View shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.getWindow().getDecorView();
    }

    @Test
    public void startGetsTheDeviceIdFromTheServerAndReportsOk() throws Exception {
        grantPhone();
        activeUser.start(ModuleManager.SERVER_STATE.LIVE_SERVER);
        waitFor(() -> !results.isEmpty());
        assertEquals(List.of(0), results);
        String did = ActiveUser.getDID();
        assertNotNull(did);
        assertEquals(did, ModuleManager.getDatas(game).getDID());

        // the device keeps its id on the next start
        activeUser.start(ModuleManager.SERVER_STATE.STAGING_SERVER);
        waitFor(() -> results.size() == 2);
        assertEquals(List.of(0, 0), results);
        assertEquals(did, ActiveUser.getDID());
    }

    @Test
    public void startReportsFailureWhenTheServerRefusesTheApp() throws Exception {
        grantPhone();
        ModuleManager.getDatas(game).setAppID("com.unknown.app");
        try {
            activeUser.start();
            waitFor(() -> !results.isEmpty());
        } finally {
            ModuleManager.getDatas(game).setAppID(null);
        }
        assertEquals(List.of(-1), results);
    }

    @Test
    public void noticeInfoAndNoticePopupForAGameServer() throws Exception {
        ActiveUser.OnActiveUserNoticePopupInfoListener listener = (defaultUrl, url, remainTime, cacheNo) -> notices.add(url + " " + remainTime + " " + cacheNo);
        activeUser.getNoticePopupInfo("1", listener);
        waitFor(() -> !notices.isEmpty());
        assertEquals("https://activeuser.example/notice/com.garratix.yxzg/1 -1 7", notices.get(0));

        activeUser.showNoticePopup("1", listener);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ActiveUserUpdateDialog);
        View popup = shownDialog();
        assertNotNull(text(popup, "The summer event starts today\\."));
        assertEquals(1, notices.size());
        press(text(popup, "Close"));
        waitFor(() -> notices.size() == 2);
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
        assertTrue(!game.isFinishing());
    }

    @Test
    public void maintenancePopupCountsDownAndItsButtonOpensTheNoticeAndEndsTheGame() throws Exception {
        grantPhone();
        activeUser.setServerId("maintenance");
        activeUser.start(ModuleManager.SERVER_STATE.SANDBOX_SERVER);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ActiveUserUpdateDialog);
        View popup = shownDialog();
        waitFor(() -> text(popup, "00:59:5\\d") != null);
        assertNotNull(text(popup, "The servers are under maintenance\\."));

        press(text(popup, "Details"));
        Intent opened = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://activeuser.example/notice/com.garratix.yxzg/maintenance", opened.getDataString());
        assertTrue(game.isFinishing());
        assertTrue(results.isEmpty());
    }

    @Test
    public void popupsKeepTheirSizeFromOneToTheNext() {
        ActiveUserNetwork.ReceivedConfigurationData update = new ActiveUserNetwork.ReceivedConfigurationData();
        update.notice_action = 1;
        assertEquals(articleWidth(new ActiveUserUpdateDialog(game, update, null)), articleWidth(new ActiveUserUpdateDialog(game, update, null)));
    }

    private static int articleWidth(Dialog popup) {
        return ((ImageView) popup.findViewById(10000)).getDrawable().getIntrinsicWidth();
    }

    @Test
    public void termsShowTheTermsPageAndReportToTheUserAgreeNotifier() throws Exception {
        activeUser.setUserAgreeNotifier(results::add);
        activeUser.showUserAgreeTerms();
        View terms = shownDialog();
        WebView page = (WebView) ((ViewGroup) text(terms, "Close").getParent()).getChildAt(0);
        assertEquals("https://activeuser.example/terms?appid=com.garratix.yxzg&language=en", shadowOf(page).getLastLoadedUrl());
        text(terms, "Close").performClick();
        assertEquals(List.of(0), results);
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void startAsksForTheAgreementOnceUntilItIsReset() throws Exception {
        grantPhone();
        List<Integer> agreed = new ArrayList<>();
        activeUser.setUserAgreeNotifier(agreed::add);
        activeUser.setEnableUserAgreeUI(0);
        activeUser.start();
        text(shownDialog(), "Agree").performClick();
        waitFor(() -> !results.isEmpty());
        assertEquals(List.of(0), agreed);

        activeUser.start();
        waitFor(() -> results.size() == 2);
        assertEquals(List.of(0), agreed);

        activeUser.resetUserAgree();
        activeUser.start();
        assertNotNull(text(shownDialog(), "Agree"));
        assertEquals(2, results.size());
    }

    @Test
    public void permissionFlowExplainsAsksAndCallsTheListener() throws Exception {
        activeUser.start();
        Intent screen = shadowOf(game).getNextStartedActivity();
        assertEquals(CheckPermission.CHECK_PERMISSION_ACTION, screen.getAction());
        AgreementUIActivity agreement = Robolectric.buildActivity(AgreementUIActivity.class, screen).setup().get();
        View pages = ((ViewGroup) agreement.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(pages instanceof CheckPermissionUILayout);
        assertNotNull(text(pages, "Request permission for device identification.*"));

        press(text(pages, "OK"));
        ShadowActivity.PermissionsRequest request = shadowOf(agreement).getLastRequestedPermission();
        assertEquals(CheckPermission.CHECK_PERMISSION_REQUEST_CODE, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.READ_PHONE_STATE}, request.requestedPermissions);

        grantPhone();
        agreement.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(agreement.isFinishing());
        assertTrue(CheckPermission.getInstance().isChecked());
        waitFor(() -> !results.isEmpty());
        assertEquals(List.of(0), results);
    }

    @Test
    public void aPermissionStillDeniedKeepsTheGameBehindTheSettingsNotice() throws Exception {
        activeUser.start();
        AgreementUIActivity agreement = Robolectric.buildActivity(AgreementUIActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        press(text(((ViewGroup) agreement.findViewById(android.R.id.content)).getChildAt(0), "OK"));
        ShadowActivity.PermissionsRequest request = shadowOf(agreement).getLastRequestedPermission();
        agreement.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});

        View notice = shownDialog();
        press(text(notice, "Settings"));
        Intent settings = shadowOf(game).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.garratix.yxzg", settings.getDataString());
        assertTrue(game.isFinishing());
        assertTrue(results.isEmpty());
    }
}
