/*
 * Drives ActiveUser on a GameActivity built by Robolectric, with its network calls answered by
 * StubServer, and checks what reaches the notifier and what the screen shows. Each test starts
 * from a new GameActivity and ActiveUser. CheckPermission's static singleton is cleared by
 * reflection first, so no permission state carries over from an earlier test. Reported codes
 * collect in the results list through setActiveUserNotifier, and GameStart.waitFor holds each test
 * until a condition is met. An empty list at the end means the flow never reported and ended the
 * game instead.
 */
package com.daldavel.module.activeuser;

import static com.daldavel.module.GameStart.find;
import static com.daldavel.module.GameStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldavel.module.activeuser.checkpermission.CheckPermission;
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

import stubserver.StubServer;

/** ActiveUser's start-up checks and their popups, on the game activity, with the stand-in ActiveUser server. */
@RunWith(RobolectricTestRunner.class)
public class ActiveUserTest {
    /**
     * Every code given to the notifier, in arrival order; a successful start adds one 0.
     */
    private final List<Integer> results = new ArrayList<>();
    private GameActivity game;
    private ActiveUser activeUser;

    @BeforeClass
    public static void servers() throws Exception {
        // Set once for the class, before any test, so every start below talks to StubServer.
        StubServer.useFromThisJvm();
    }

    @Before
    public void setUp() throws Exception {
        // Nulling the static mInstance means CheckPermission.getInstance builds a new object for
        // this test instead of returning the one, with its request state, left by the test before.
        Field instance = CheckPermission.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        activeUser = new ActiveUser(game);
        // A null server id is the plain case; the maintenance test replaces it with "maintenance"
        // to get that server answer.
        activeUser.setServerId(null);
        activeUser.setActiveUserNotifier(results::add);
    }

    private void grantPhone() {
        // Granting READ_PHONE_STATE on the application lets start go straight to the server;
        // without it start opens AgreementUIActivity first, as the last test shows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    private static TextView text(View view, String pattern) {
        // String.matches needs the whole text to match the regex, so "OK" does not match a label
        // such as "OK!"; the first matching TextView found by GameStart.find is returned, or null.
        return (TextView) find(view, v -> v instanceof TextView && ((TextView) v).getText().toString().matches(pattern));
    }

    private static void press(View view) {
        // Dispatches only an ACTION_DOWN at (0, 0) with no ACTION_UP, so it reaches handlers that
        // act on the press itself, not click listeners that wait for the release.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    private static View shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails if the latest dialog was created but is no longer showing; its decor view is the
        // root that text() searches.
        assertTrue(dialog.isShowing());
        return dialog.getWindow().getDecorView();
    }

    @Test
    public void startGetsTheDeviceIdFromTheServerAndReportsOk() throws Exception {
        grantPhone();
        activeUser.start(ModuleManager.SERVER_STATE.LIVE_SERVER);
        // A single 0 means the device id request succeeded.
        waitFor(() -> !results.isEmpty());
        assertEquals(List.of(0), results);
        String did = ActiveUser.getDID();
        assertNotNull(did);
        // The id is stored in ModuleManager's data for the game as well, and both places must give
        // the same value.
        assertEquals(did, ModuleManager.getDatas(game).getDID());

        // the device keeps its id on the next start
        activeUser.start(ModuleManager.SERVER_STATE.STAGING_SERVER);
        // The second start uses another server state and must still report 0 and keep the same id.
        waitFor(() -> results.size() == 2);
        assertEquals(List.of(0, 0), results);
        assertEquals(did, ActiveUser.getDID());
    }

    @Test
    public void maintenancePopupCountsDownAndItsButtonOpensTheNoticeAndEndsTheGame() throws Exception {
        grantPhone();
        activeUser.setServerId("maintenance");
        activeUser.start(ModuleManager.SERVER_STATE.SANDBOX_SERVER);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ActiveUserUpdateDialog);
        View popup = shownDialog();
        // The pattern accepts 00:59:50 through 00:59:59, so the wait ends once the countdown text
        // has reached that range, not at any fixed first value.
        waitFor(() -> text(popup, "00:59:5\\d") != null);
        assertNotNull(text(popup, "The servers are under maintenance\\."));

        press(text(popup, "Details"));
        // Pressing Details starts a VIEW intent for the notice address built from the package name
        // and the server id, and finishes the game without reporting.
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
        // Builds the same popup twice from the same data with notice_action 1 and needs the same
        // intrinsic width both times, so nothing the first build does to the image may carry into
        // the second.
        assertEquals(articleWidth(new ActiveUserUpdateDialog(game, update, null)), articleWidth(new ActiveUserUpdateDialog(game, update, null)));
    }

    private static int articleWidth(Dialog popup) {
        // The image is found by the fixed id 10000; a missing view or drawable fails the test with
        // a NullPointerException.
        return ((ImageView) popup.findViewById(10000)).getDrawable().getIntrinsicWidth();
    }

    @Test
    public void aPermissionStillDeniedKeepsTheGameBehindTheSettingsNotice() throws Exception {
        // Phone permission is not granted here, so start opens AgreementUIActivity, which the test
        // builds by hand from the intent the game started.
        activeUser.start();
        AgreementUIActivity agreement = Robolectric.buildActivity(AgreementUIActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        press(text(((ViewGroup) agreement.findViewById(android.R.id.content)).getChildAt(0), "OK"));
        ShadowActivity.PermissionsRequest request = shadowOf(agreement).getLastRequestedPermission();
        // A single DENIED entry answers the request that the OK press made.
        agreement.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});

        View notice = shownDialog();
        press(text(notice, "Settings"));
        Intent settings = shadowOf(game).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The Settings button opens this app's detail page in the system settings and ends the
        // game, with nothing reported.
        assertEquals("package:com.garratix.yxzg", settings.getDataString());
        assertTrue(game.isFinishing());
        assertTrue(results.isEmpty());
    }
}
