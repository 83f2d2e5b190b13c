/*
 * Opens the OTA login dialog on a GameActivity, fills in an id and a password, presses login and
 * waits for the alert carrying the server's answer. The server refuses the id. The alert shows the
 * result code and message, the login dialog stays open, and the "ota_name" preferences stay empty.
 */
package com.daldavel.module.otacertification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import com.garratix.yxzg.GameActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** The OTA login gate of a test build, with the stand-in OTA certification server, which refuses everyone. */
@RunWith(RobolectricTestRunner.class)
public class OTACertificationTest {
    @BeforeClass
    public static void servers() throws Exception {
        StubServer.useFromThisJvm();
    }

    @Test
    public void loginPostsIdAndPasswordAndShowsTheServersRefusal() throws Exception {
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        // start shows the login dialog at once, so it is the latest dialog straight after this
        // call.
        OTACertification.getInstance().start(game);
        OTAView login = (OTAView) ShadowDialog.getLatestDialog();
        assertTrue(login.isShowing());
        ((EditText) login.findViewById(OTAView.ID_TEXT_INPUT_ID)).setText("tester");
        ((EditText) login.findViewById(OTAView.ID_TEXT_INPUT_PW)).setText("secret");
        login.findViewById(OTAView.ID_LOGIN_BTN).performClick();

        // Polls for at most 500 × 20 ms, about 10 seconds. The main looper is idled on each pass
        // so an alert posted to it after the background request can be shown.
        for (int i = 0; i < 500 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        // The title is a fixed prefix followed by the result code from the server, here 1.
        assertEquals("OTA 인증모듈 실패 : 1", shadowOf(refusal).getTitle().toString());
        assertEquals("Unknown user id: tester.", shadowOf(refusal).getMessage().toString());
        assertTrue(login.isShowing());
        // A refused login saves nothing to the "ota_name" preferences.
        assertTrue(game.getSharedPreferences("ota_name", 0).getAll().isEmpty());
    }
}
