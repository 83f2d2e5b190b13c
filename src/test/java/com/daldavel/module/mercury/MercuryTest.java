package com.daldavel.module.mercury;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.daldavel.module.view.WebViewDialog;
import com.garratix.yxzg.GameActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/** Mercury's views, badges, info and popups, against the stand-in promotion server. */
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
        mercury.setCallBack(results::add);
    }

    static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    static <T extends View> List<T> find(View root, Class<T> type, List<T> found) {
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                find(((ViewGroup) root).getChildAt(i), type, found);
            }
        }
        return found;
    }

    private static String loadedUrl(Dialog dialog) {
        return shadowOf(find(dialog.getWindow().getDecorView(), WebView.class, new ArrayList<>()).get(0)).getLastLoadedUrl();
    }

    @Test
    public void noticeOpensItsPageForTheUserAndReportsOpenAndClose() throws Exception {
        mercury.mercuryShowEx("u42", -12, "{\"from\":\"lobby\"}");
        await(() -> results.contains(3));
        Dialog page = ShadowDialog.getLatestDialog();
        assertTrue(page instanceof WebViewDialog && page.isShowing());
        assertTrue(loadedUrl(page).startsWith("https://mercury.example/page?type=-12&uid=u42"));
        page.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(3, 4), results);
    }

    @Test
    public void badgeTypeAndViewInfoComeFromTheServer() throws Exception {
        mercury.mercuryGetBadge(-21);
        mercury.mercuryGetBadge(-22);
        await(() -> results.size() == 2);
        assertTrue(results.containsAll(List.of(-21, -22)));
        assertEquals(Mercury.BADGE_NEW, mercury.mercuryGetBadgeType(-21));
        assertEquals(Mercury.BADGE_NONE, mercury.mercuryGetBadgeType(-22));

        List<String> info = new ArrayList<>();
        mercury.mercuryGetCustomViewInfo("u42", 1001, (result, data) -> info.add(result + " " + data));
        mercury.mercuryGetCustomViewInfo("u42", 999, (result, data) -> info.add(result + " " + data));
        await(() -> info.size() == 2);
        String found = info.stream().filter(i -> i.startsWith("0 ")).findFirst().get();
        assertEquals("Guild war guide", new JSONObject(found.substring(2)).getString("title"));
        assertTrue(info.contains("404 null"));
    }

    @Test
    public void aViewTheServerLacksClosesAtOnce() throws Exception {
        mercury.mercuryShowEx("u42", 999, null);
        await(() -> !results.isEmpty());
        assertEquals(List.of(8), results);
    }

    private List<TextView> showPopup(boolean review, String mainTitle) throws Exception {
        if (review) {
            mercury.showReviewPopup("u42", "v42", "d42");
        } else {
            mercury.showMoregamesPopup("u42", "v42", "d42");
        }
        await(() -> ShadowDialog.getLatestDialog() instanceof MercuryPopupDialog && ShadowDialog.getLatestDialog().isShowing());
        List<TextView> texts = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, new ArrayList<>());
        assertEquals(mainTitle, texts.get(0).getText().toString());
        return texts;
    }

    private static void press(TextView button) {
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void popupsShowTheServerTextsAndEachButtonGivesItsInputAndAction() throws Exception {
        List<TextView> review = showPopup(true, "Enjoying the game?");
        press(review.get(4));
        MercuryPopupDialog popup = MercuryPopupDialog.instance;
        assertEquals("ok", popup.getUserInput(MercuryPopupDialog.MERCURY_POPUP_REVIEW));
        assertFalse(popup.isShowing());
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.garratix.yxzg", store.getDataString());
        assertTrue(results.isEmpty());

        String[] inputs = {"close", "cancel", "more"};
        for (int button = 0; button < 3; button++) {
            press(showPopup(false, "Leave the game?").get(2 + button));
            assertEquals(inputs[button], MercuryPopupDialog.instance.getUserInput(MercuryPopupDialog.MERCURY_POPUP_MOREGAMES));
            assertFalse(MercuryPopupDialog.instance.isShowing());
        }
        assertEquals(List.of(Mercury.FINISH_APP, Mercury.KEEP_APP, Mercury.WEBVIEW_OPENED), results);
        assertEquals("https://mercury.example/moregames", loadedUrl(ShadowDialog.getLatestDialog()));
        mercury.closeAllDialog();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(10, (int) results.get(3));
    }
}
