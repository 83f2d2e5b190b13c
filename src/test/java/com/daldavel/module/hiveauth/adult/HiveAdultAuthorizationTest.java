package com.daldavel.module.hiveauth.adult;

import static com.daldavel.module.GameStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.daldavel.module.hiveiap.HiveIAPUser;
import com.garratix.yxzg.GameActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer;

/** The adult check as C2SModuleSocial calls it, with the stand-in adult-authorization gateway. */
@RunWith(RobolectricTestRunner.class)
public class HiveAdultAuthorizationTest {
    private final List<String> results = new ArrayList<>();
    private GameActivity game;

    @BeforeClass
    public static void servers() throws Exception {
        StubServer.useFromThisJvm();
    }

    @Before
    public void startGame() {
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    private void check(String vid, String sessionKey) throws Exception {
        // The uid is "u" plus the vid, so each vid gives its own user; the last test passes a null
        // sessionKey for an invalid user.
        new HiveAdultAuthorization().completeTeenAuthen(game, new HiveIAPUser("u" + vid, "us", vid, sessionKey), "en", results::add);
    }

    @Test
    public void anAuthorizedUserPassesAtOnce() throws Exception {
        check("20001", "key");
        waitFor(() -> !results.isEmpty());
        assertEquals(List.of("0"), results);
    }

    @Test
    public void aUserWhoMustAuthorizeGetsThePageAndItsResultIsReported() throws Exception {
        check("30001", "key");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof HiveAdultAuthorization);
        HiveAdultAuthorization dialog = (HiveAdultAuthorization) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(results.isEmpty());

        // the user confirms on the page, which ends at the c2s:// result
        String page = new String(new URL("https://adultauth.example/auth/confirm?vid=30001").openStream().readAllBytes(), StandardCharsets.UTF_8);
        Matcher end = Pattern.compile("c2s://[^']+").matcher(page);
        assertTrue(end.find());
        WebView webView = dialog.mWebView;
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, end.group()));
        waitFor(() -> !results.isEmpty());
        assertEquals(List.of("0"), results);
        assertTrue(!dialog.isShowing());

        // A second check for the same vid also reports 0, so the confirmation outlasts the dialog.
        check("30001", "key");
        waitFor(() -> results.size() == 2);
        assertEquals("0", results.get(1));
    }

    @Test
    public void closingThePageOrAnInvalidUserFails() throws Exception {
        check("40001", "key");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof HiveAdultAuthorization);
        ShadowDialog.getLatestDialog().dismiss();
        waitFor(() -> !results.isEmpty());

        // With a null session key the -1000 is already in the list when the call returns, so no
        // wait is needed.
        check("40001", null);
        assertEquals(List.of("-1000", "-1000"), results);
    }
}
