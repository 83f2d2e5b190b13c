/*
 * Exercises Mercury's promotion views and popups in a GameActivity, with HTTP going to the stub
 * server. Every int Mercury passes to its callback is appended to results, so the assertions
 * compare the whole sequence in order. Popups are found through Robolectric's latest-dialog shadow
 * and located by their text. Their buttons are pressed with raw touch events, and waitFor holds
 * the test until the asynchronous load has shown something.
 */
package com.daldavel.module.mercury;

import static com.daldavel.module.GameStart.find;
import static com.daldavel.module.GameStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.garratix.yxzg.GameActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** Mercury's views that the server lacks, and its popups, against the stand-in promotion server. */
@RunWith(RobolectricTestRunner.class)
public class MercuryTest {
    private final List<Integer> results = new ArrayList<>();
    private Activity activity;
    private Mercury mercury;

    @BeforeClass
    public static void servers() throws Exception {
        StubServer.useFromThisJvm();
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        mercury = new Mercury(activity);
        // The callback takes a single int, and the list keeps the results in call order.
        mercury.setCallBack(results::add);
    }

    private static String loadedUrl(Dialog dialog) {
        // Searches the dialog's view tree for its WebView and returns the URL that Robolectric
        // recorded as last loaded into it.
        return shadowOf((WebView) find(dialog.getWindow().getDecorView(), v -> v instanceof WebView)).getLastLoadedUrl();
    }

    // The text view of the latest dialog that reads label.
    private static TextView text(String label) {
        return (TextView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v instanceof TextView && label.equals(((TextView) v).getText().toString()));
    }

    @Test
    public void aViewTheServerLacksClosesAtOnce() throws Exception {
        // View 999 is not known to the server, so Mercury closes it without showing anything, and
        // the only result is 8.
        mercury.mercuryShowEx("u42", 999, null);
        waitFor(() -> !results.isEmpty());
        assertEquals(List.of(8), results);
    }

    private void showPopup(boolean review, String mainTitle) throws Exception {
        if (review) {
            mercury.showReviewPopup("u42", "v42", "d42");
        } else {
            mercury.showMoregamesPopup("u42", "v42", "d42");
        }
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MercuryPopupDialog && ShadowDialog.getLatestDialog().isShowing());
        // The main title must equal the text served for that popup, which shows the server's texts
        // were applied.
        assertNotNull(text(mainTitle));
    }

    private static void press(TextView button) {
        // Sends a down event then an up event at (0,0) with time 0, the pair a touch listener
        // handles as one press.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void popupsShowTheServerTextsAndEachButtonGivesItsInputAndAction() throws Exception {
        showPopup(true, "Enjoying the game?");
        press(text("Review"));
        // MercuryPopupDialog.instance refers to the last popup shown. getUserInput reads the
        // choice made for the given popup kind.
        MercuryPopupDialog popup = MercuryPopupDialog.instance;
        assertEquals("ok", popup.getUserInput(MercuryPopupDialog.MERCURY_POPUP_REVIEW));
        assertFalse(popup.isShowing());
        // The review button opens the store page for the game's package and reports nothing to the
        // callback.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.garratix.yxzg", store.getDataString());
        assertTrue(results.isEmpty());

        String[] inputs = {"close", "cancel", "more"};
        String[] buttons = {"Quit", "Cancel", "More games"};
        // Shows a new more-games popup for each button. Quit, Cancel and More games record
        // "close", "cancel" and "more", close the popup and report FINISH_APP, KEEP_APP and
        // WEBVIEW_OPENED in that order.
        for (int button = 0; button < 3; button++) {
            showPopup(false, "Leave the game?");
            press(text(buttons[button]));
            assertEquals(inputs[button], MercuryPopupDialog.instance.getUserInput(MercuryPopupDialog.MERCURY_POPUP_MOREGAMES));
            assertFalse(MercuryPopupDialog.instance.isShowing());
        }
        assertEquals(List.of(Mercury.FINISH_APP, Mercury.KEEP_APP, Mercury.WEBVIEW_OPENED), results);
        // More games leaves a WebView dialog on the moregames page. closeAllDialog, once the
        // looper runs, adds 10 as the fourth result.
        assertEquals("https://mercury.example/moregames", loadedUrl(ShadowDialog.getLatestDialog()));
        mercury.closeAllDialog();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(10, (int) results.get(3));
    }
}
