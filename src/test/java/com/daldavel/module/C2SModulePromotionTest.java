/*
 * Drives the promotion API through a Robolectric game activity and records each completion
 * handler's reply as one string in a shared list, so every step waits on the list's size before
 * checking the text at its index. The first test opens notice, offerwall, more-games and event
 * pages, checking the URL each page loads and the reply that comes when the page is dismissed or
 * quit. The second asks for badge and view data, then fetches acquisition info and reuses the
 * invite link and hex QR data it returns to share a link, share the QR image and save it.
 */
package com.daldavel.module;

import static com.daldavel.module.GameStart.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.StrictMode;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.daldavel.module.mercury.MercuryPopupDialog;
import com.daldavel.module.view.WebViewDialog;
import com.garratix.yxzg.GameActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer;

/**
 * Promotion from the game's start for a signed-in user: views and popups, badge and view info, the
 * offerwall and its state, and user acquisition with its shares, against the stand-in servers.
 */
@RunWith(RobolectricTestRunner.class)
public class C2SModulePromotionTest {
    /**
     * Holds replies in arrival order, and tests read them by index, so each step must wait for its
     * reply before the next call can add one.
     */
    private final List<String> got = new ArrayList<>();

    @BeforeClass
    public static void servers() throws Exception {
        StubServer.useFromThisJvm();
    }

    // The signed-in user outlives the test in the SDK's statics.
    @After
    public void signOut() {
        C2SModuleLoginUserInfo.getInstance().clear();
    }

    /**
     * Builds a handler that appends the name, result and error joined by spaces. A map result with
     * no error reads, for example, "notice Map:{...} null", and the name shows which call
     * answered.
     */
    private C2SModuleCompletionHandler handler(String name) {
        return (result, error) -> got.add(name + " " + result + " " + error);
    }

    /**
     * Polls until the latest dialog is a WebViewDialog that is showing, then returns it; a
     * MercuryPopupDialog does not satisfy the wait.
     */
    private static Dialog shownPage() throws InterruptedException {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof WebViewDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Finds the first WebView under the dialog's decor view and returns the last URL its shadow
     * recorded as loaded.
     */
    private static String loadedUrl(Dialog page) {
        return shadowOf((WebView) GameStart.find(page.getWindow().getDecorView(), v -> v instanceof WebView)).getLastLoadedUrl();
    }

    @Test
    public void showOpensViewsPopupsAndTheOfferwallAndReportsHowTheyEnded() throws Exception {
        GameStart.start();
        // Before login, Show returns NeedLogin directly, so this checks the returned error rather
        // than waiting on the handler.
        assertEquals(C2SModuleError.Code.NeedLogin, C2SModulePromotion.Show("{\"type\":\"notice\"}", handler("notice")).getCode());
        // signed in with the hub account, whose uid the pages are for
        C2SModuleSns.Login("{\"type\":\"auth\"}", handler("login"));
        waitFor(() -> got.size() == 1);
        // Drops the login reply so the page replies start at index 0.
        got.clear();

        C2SModulePromotion.Show("{\"type\":\"notice\"}", handler("notice"));
        Dialog notice = shownPage();
        // Compares only a prefix because more query parameters follow the uid, and passes the
        // actual URL as the failure message.
        assertTrue(loadedUrl(notice), loadedUrl(notice).startsWith("https://mercury.example/page?type=-12&uid=" + C2SModule.social.uid + "&"));
        notice.dismiss();
        // Dismissing the page is what triggers the reply.
        waitFor(() -> got.size() == 1);
        assertEquals("notice Map:{offerwallState:-14,type:notice} null", got.get(0));

        // the offer wall is active for this game
        assertEquals(-14, C2SModulePromotion.GetOfferwallState());
        C2SModulePromotion.Show("{\"type\":\"offerwall\",\"additionalInfo\":\"stage3\"}", handler("offerwall"));
        Dialog offerwall = shownPage();
        // Matches the whole URL, so additionalInfo must be appended exactly as the request passed
        // it.
        assertEquals("https://offerwall.example/page?appid=com.garratix.yxzg&uid=" + C2SModule.social.uid + "&additionalInfo=stage3", loadedUrl(offerwall));
        offerwall.dismiss();
        waitFor(() -> got.size() == 2);
        assertEquals("offerwall Map:{offerwallState:-14,type:offerwall} null", got.get(1));

        // leaving from the more-games popup tells the game to finish
        C2SModulePromotion.Show("{\"type\":\"moreGames\"}", handler("moreGames"));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MercuryPopupDialog);
        View quit = GameStart.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v instanceof TextView && "Quit".equals(((TextView) v).getText().toString()));
        // Taps by sending a down event and then an up event, since a click needs both.
        quit.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        quit.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        waitFor(() -> got.size() == 3);
        // This reply carries finishApp in place of offerwallState.
        assertEquals("moreGames Map:{finishApp:0,type:moreGames} null", got.get(2));

        // a bad call while a view is open is refused, a badge asked meanwhile is answered, and the
        // view still closes with its own reply
        C2SModulePromotion.Show("{\"type\":\"event\"}", handler("event"));
        Dialog event = shownPage();
        // While the event page is open, a badge request for viewId shop returns InvalidArg at
        // once, but the request for event that follows is answered. Its reply therefore lands at
        // index 3, before the dismissal puts the event reply at index 4.
        assertEquals(C2SModuleError.Code.InvalidArg, C2SModulePromotion.Info("{\"type\":\"badge\",\"viewId\":\"shop\"}", handler("badge")).getCode());
        C2SModulePromotion.Info("{\"type\":\"badge\",\"viewId\":\"event\"}", handler("badge"));
        waitFor(() -> got.size() == 4);
        event.dismiss();
        waitFor(() -> got.size() == 5);
        assertEquals("badge Map:{viewId:main,badgeType:new,type:badge} null", got.get(3));
        assertEquals("event Map:{offerwallState:-14,type:event} null", got.get(4));
    }

    @Test
    public void infoGivesBadgesAndViewDataAndAcquisitionGivesTheUsersInvitesToShareAndSave() throws Exception {
        GameActivity game = GameStart.start();
        GameStart.signIn();
        C2SModulePromotion.Info("{\"type\":\"badge\",\"viewId\":\"event\"}", handler("badge"));
        waitFor(() -> got.size() == 1);
        C2SModulePromotion.Info("{\"type\":\"view\",\"viewId\":1001}", handler("view"));
        waitFor(() -> got.size() == 2);
        C2SModulePromotion.Info("{\"type\":\"badge\",\"viewId\":\"noticeOnly\"}", handler("badge"));
        waitFor(() -> got.size() == 3);
        C2SModulePromotion.Info("{\"type\":\"view\",\"viewId\":999}", handler("view"));
        waitFor(() -> got.size() == 4);
        assertEquals("badge Map:{viewId:main,badgeType:new,type:badge} null", got.get(0));
        // Uses a regex because the data object holds JSON with more fields than the title being
        // checked.
        assertTrue(got.get(1), got.get(1).matches("view Map:\\{viewId:1001,data:\\{.*\"title\":\"Guild war guide\".*\\},type:view\\} null"));
        assertEquals("badge Map:{viewId:noticeOnly,badgeType:none,type:badge} null", got.get(2));
        // An unknown view id gives a null result and a FailOperation error.
        assertEquals("view null Mercury data error. : FailOperation", got.get(3));

        // Without gameWorld, Acquisition returns InvalidArg.
        assertEquals(C2SModuleError.Code.InvalidArg, C2SModulePromotion.Acquisition("{\"gameLanguage\":\"en\"}", handler("ua")).getCode());
        C2SModulePromotion.Acquisition("{\"gameWorld\":\"1\",\"gameLanguage\":\"en\"}", handler("ua"));
        waitFor(() -> got.size() == 5);
        // The two lookaheads capture the invite link and the hex QR data whatever order the keys
        // appear in.
        Matcher ua = Pattern.compile("ua Map:\\{.*(?=.*inviteCommonLink:(https://[^,}]+))(?=.*qrcode:([0-9a-f]+)).*\\} null").matcher(got.get(4));
        assertTrue(got.get(4), ua.matches());
        assertTrue(got.get(4), got.get(4).contains("title:3 friends") && got.get(4).contains("title:Invite a friend"));

        C2SModulePromotion.Acquisition("{\"type\":\"linkShare\",\"url\":\"" + ua.group(1) + "\",\"title\":\"Join me\",\"message\":\"Play with me\"}");
        // The started activity is a chooser whose EXTRA_INTENT holds the actual share intent.
        Intent link = shadowOf(game).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the message, a newline, then the link.
        assertEquals("Play with me\n" + ua.group(1), link.getStringExtra(Intent.EXTRA_TEXT));

        // the storage permission is never granted from Android 13 on, and a file:// Uri may not leave
        // an app that targets Android 7 or later: the QR image is shared and saved all the same
        byte[] png = C2SModulePromotion.hexToByteArray(ua.group(2));
        StrictMode.enableDeathOnFileUriExposure();
        try {
            assertEquals(C2SModuleError.Code.Success, C2SModulePromotion.Acquisition("{\"type\":\"qrcodeShare\",\"data\":\"" + ua.group(2) + "\"}").getCode());
        } finally {
            StrictMode.disableDeathOnFileUriExposure();
        }
        Intent share = shadowOf(game).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // (left open: closing it needs java.io opened to Robolectric)
        InputStream in = game.getContentResolver().openInputStream(image);
        // These are the first four bytes of the PNG signature.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, in.readNBytes(4));
        // Without this flag, the receiving app could not read the shared Uri.
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(C2SModuleError.Code.Success, C2SModulePromotion.Acquisition("{\"type\":\"qrcodeSave\",\"data\":\"" + ua.group(2) + "\"}").getCode());
        // The saved file only has to be longer than a quarter of the decoded bytes. For example, a
        // 1000-byte decoded image needs a saved file over 250 bytes.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "hive_share_qrcode.png").length() > png.length / 4);
    }
}
