/*
 * Drives C2SModuleEngagement as a game would after GameStart.start. Schemes given before SetReady
 * are acknowledged at once but held back. After SetReady they are dispatched one at a time: each
 * hive path goes to a module API and every other scheme goes to the game, and the tests read each
 * one back through GameStart.logged per C2SModuleApi. Promotion pages appear as dialogs holding a
 * WebView, found through ShadowDialog, and dismissing one lets the next engagement go on. Handler
 * callbacks are gathered in got, and waitFor polls for the asynchronous work.
 */
package com.daldavel.module;

import static com.daldavel.module.GameStart.logged;
import static com.daldavel.module.GameStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.daldavel.module.view.WebViewDialog;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer;

/**
 * Engagement from the game's start: schemes wait until the game is ready, then each hive path goes
 * to its module and each game scheme to the game, one at a time; links of promotion pages; coupons.
 */
@RunWith(RobolectricTestRunner.class)
public class C2SModuleEngagementTest {
    /**
     * Callbacks may arrive off the test thread, so the list is synchronized. Each entry is the
     * handler's name, result and error joined by spaces; the double space in "scheme null  :
     * Success" comes from an error whose message is empty.
     */
    private final List<String> got = Collections.synchronizedList(new ArrayList<>());

    @BeforeClass
    public static void servers() throws Exception {
        StubServer.useFromThisJvm();
    }

    // The signed-in user outlives the test in the SDK's statics.
    @After
    public void signOut() {
        C2SModuleLoginUserInfo.getInstance().clear();
    }

    private C2SModuleCompletionHandler handler(String name) {
        return (result, error) -> got.add(name + " " + result + " " + error);
    }

    /**
     * Filters the results logged for api down to those that carry an engagementArg, which every
     * scheme-driven call includes.
     */
    private static List<String> engaged(C2SModuleApi api) {
        List<String> results = new ArrayList<>();
        for (String result : logged(api)) {
            if (result.contains("engagementArg:")) {
                results.add(result);
            }
        }
        return results;
    }

    /**
     * Returns the first view under view that GameStart.find's predicate accepts as a WebView.
     */
    private static WebView webView(View view) {
        return (WebView) GameStart.find(view, v -> v instanceof WebView);
    }

    /**
     * Waits until the newest dialog is showing and its WebView's last loaded URL contains url,
     * then returns that dialog. String.valueOf keeps a still-null URL from throwing while the page
     * loads.
     */
    private static Dialog shownPage(String url) throws InterruptedException {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && String.valueOf(shadowOf(webView(ShadowDialog.getLatestDialog().getWindow().getDecorView())).getLastLoadedUrl()).contains(url));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void schemesWaitForSetReadyThenEachHivePathReachesItsModuleAndGameSchemesTheGame() throws Exception {
        GameStart.start();
        String[] schemes = {"interwork://hive/authlogin", "interwork://hive/socialinquery",
                "interwork://hive/socialinvitation?uid=123&text=Join%20my%20guild", "com.garratix.yxzg://game/stage?id=3"};
        for (String scheme : schemes) {
            // Each call returns Success at once and its handler also gets Success, although
            // nothing has been dispatched yet.
            assertEquals(C2SModuleError.Code.Success, C2SModuleEngagement.ProcessScheme("{\"scheme\":\"" + scheme + "\"}", handler("scheme")).getCode());
        }
        // A JSON without a scheme key is refused with InvalidArg, and its handler never runs, as
        // the four-entry list below shows.
        assertEquals(C2SModuleError.Code.InvalidArg, C2SModuleEngagement.ProcessScheme("{\"from\":\"game\"}", handler("none")).getCode());
        waitFor(() -> got.size() == 4);
        assertEquals(Collections.nCopies(4, "scheme null  : Success"), got);
        // Before SetReady no engagement has started, so EngagementStart has nothing logged.
        assertTrue(logged(C2SModuleApi.EngagementStart).isEmpty());

        // SetReady releases the held schemes in order. authlogin goes first and reaches SnsLogin
        // with its path as the engagementArg type.
        C2SModuleEngagement.SetReady("");
        waitFor(() -> engaged(C2SModuleApi.SnsLogin).size() == 1);
        assertTrue(engaged(C2SModuleApi.SnsLogin).get(0), engaged(C2SModuleApi.SnsLogin).get(0).matches("Map:\\{.*vid:.*engagementArg:Map:\\{type:/authlogin,.*"));
        // the hub's inquiry page is open until the player closes it
        shownPage("/dialog/inquiry").dismiss();
        // The invitation reaches SnsMessage only after the inquiry page is dismissed, so held
        // schemes run one at a time. Its query arrives decoded, turning Join%20my%20guild into
        // Join my guild.
        waitFor(() -> engaged(C2SModuleApi.SnsMessage).size() == 1);
        assertTrue(engaged(C2SModuleApi.SnsShow).get(0), engaged(C2SModuleApi.SnsShow).get(0).contains("engagementArg:Map:{type:/socialinquery,"));
        assertTrue(engaged(C2SModuleApi.SnsMessage).get(0), engaged(C2SModuleApi.SnsMessage).get(0)
                .matches(".*engagementArg:Map:\\{type:/socialinvitation,params:Map:\\{(?=.*uid:123)(?=.*text:Join my guild).*"));
        // The game scheme is not a hive path, so it reaches the game as EngagementGameScheme,
        // split into scheme, host, path and a query map.
        waitFor(() -> !logged(C2SModuleApi.EngagementGameScheme).isEmpty());
        String game = logged(C2SModuleApi.EngagementGameScheme).get(0);
        assertTrue(game, game.matches("Map:\\{(?=.*scheme:com.garratix.yxzg)(?=.*host:game)(?=.*path:/stage)(?=.*query:Map:\\{id:3\\}).*\\} null"));
        assertEquals(3, logged(C2SModuleApi.EngagementStart).size());
    }

    @Test
    public void promotionCouponAndOfferwallPathsAndTheInterworkLinksOfPromotionPages() throws Exception {
        GameStart.start();
        GameStart.signIn();
        // Signing in and calling SetReady before any scheme means each one is dispatched as soon
        // as the one before it ends.
        C2SModuleEngagement.SetReady("");

        // a path that no module has, a message without its query or a view that is no number ends
        // that engagement, and the next one goes on
        C2SModuleEngagement.ProcessScheme("{\"scheme\":\"interwork://hive/promotionnews\"}");
        C2SModuleEngagement.ProcessScheme("{\"scheme\":\"interwork://hive/socialmessage\"}");
        C2SModuleEngagement.ProcessScheme("{\"scheme\":\"interwork://hive/promotionshow?type=news\"}");
        C2SModuleEngagement.ProcessScheme("{\"scheme\":\"interwork://hive/promotionshow?type=1001\"}");
        // The first PromotionShow result is the failed type=news one. The unknown path and the
        // query-less message have already ended with FailOperation before the valid page opens.
        waitFor(() -> engaged(C2SModuleApi.PromotionShow).size() == 1);
        assertTrue(engaged(C2SModuleApi.EngagementEnd).get(0), engaged(C2SModuleApi.EngagementEnd).get(0).endsWith("Unknown Interwork api : FailOperation"));
        assertTrue(engaged(C2SModuleApi.SnsMessage).get(0), engaged(C2SModuleApi.SnsMessage).get(0).endsWith("wrong parameter : FailOperation"));
        assertTrue(engaged(C2SModuleApi.PromotionShow).get(0), engaged(C2SModuleApi.PromotionShow).get(0).endsWith("wrong parameter : FailOperation"));
        // View 1001 opens as a custom WebView page, and its PromotionShow result is logged only
        // after the page is dismissed.
        shownPage("mercury.example/page?type=1001").dismiss();
        waitFor(() -> engaged(C2SModuleApi.PromotionShow).size() == 2);
        assertTrue(engaged(C2SModuleApi.PromotionShow).get(1), engaged(C2SModuleApi.PromotionShow).get(1)
                .matches("Map:\\{.*type:customWebview.*engagementArg:Map:\\{type:/promotionshow,params:Map:\\{type:1001\\}\\}\\} null"));

        // a native game calls from its own thread, which has no looper
        Thread gameThread = new Thread(() -> C2SModuleEngagement.ProcessScheme("{\"scheme\":\"interwork://hive/promotioncoupon?couponid=SUMMER2024\"}"));
        // join only makes sure the call has returned. The coupon is consumed later, so its result
        // is awaited separately.
        gameThread.start();
        gameThread.join();
        // The coupon path reaches EngagementConsumeCoupon with its couponid and reports Success.
        waitFor(() -> engaged(C2SModuleApi.EngagementConsumeCoupon).size() == 1);
        assertTrue(engaged(C2SModuleApi.EngagementConsumeCoupon).get(0), engaged(C2SModuleApi.EngagementConsumeCoupon).get(0)
                .matches("Map:\\{engagementArg:Map:\\{type:/promotioncoupon,params:Map:\\{couponid:SUMMER2024\\}\\}\\}  : Success"));

        // the guild guide page links to the offer wall: the page closes and the offer wall opens
        C2SModulePromotion.Show("{\"type\":\"customWebview\",\"viewId\":1001}", handler("guide"));
        Dialog guide = shownPage("mercury.example/page?type=1001");
        String url = shadowOf(webView(guide.getWindow().getDecorView())).getLastLoadedUrl();
        // The page's HTML is fetched straight from its URL to find the first interwork link inside
        // an href.
        Matcher link = Pattern.compile("href=\"(interwork:[^\"]+)\"").matcher(new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8));
        assertTrue(link.find());
        WebView page = webView(guide.getWindow().getDecorView());
        // Offering the link to the page's WebViewClient is the path a tap would take. A true
        // return means the WebView does not load the link itself.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link.group(1)));
        waitFor(() -> got.size() == 1);
        // The guide's handler receives a map result, and by then the link has closed the page.
        assertTrue(got.get(0), got.get(0).startsWith("guide Map:{") && !guide.isShowing());
        // The offer wall opens as a WebViewDialog. Dismissing it yields the third PromotionShow
        // result, whose engagementArg is offerwallshow with an empty params map.
        Dialog offerwall = shownPage("offerwall.example/page");
        assertTrue(offerwall instanceof WebViewDialog);
        offerwall.dismiss();
        waitFor(() -> engaged(C2SModuleApi.PromotionShow).size() == 3);
        assertTrue(engaged(C2SModuleApi.PromotionShow).get(2), engaged(C2SModuleApi.PromotionShow).get(2)
                .matches("Map:\\{.*type:offerwall.*engagementArg:Map:\\{type:/offerwallshow,params:Map:\\{\\}\\}\\} null"));
    }

    @Test
    public void aCouponIsConsumedOnceAndARefusedCallLeavesNoHandlerBehind() throws Exception {
        GameStart.start();
        GameStart.signIn();
        // A request without language is refused at once with InvalidArg, and truncated JSON with
        // InvalidJsonFormat. Neither handler ever runs, as the final list confirms.
        assertEquals(C2SModuleError.Code.InvalidArg, C2SModuleEngagement.ConsumeCoupon("{\"couponId\":\"GEMS500\"}", handler("no language")).getCode());
        assertEquals(C2SModuleError.Code.InvalidJsonFormat, C2SModuleEngagement.ConsumeCoupon("{\"couponId\":", handler("bad")).getCode());
        C2SModuleEngagement.ConsumeCoupon("{\"couponId\":\"GEMS500\",\"language\":\"en\"}", handler("first"));
        waitFor(() -> got.size() == 1);
        // The same coupon a second time fails with FailOperation, so a coupon is consumed only
        // once.
        C2SModuleEngagement.ConsumeCoupon("{\"couponId\":\"GEMS500\",\"language\":\"en\"}", handler("again"));
        waitFor(() -> got.size() == 2);
        // Idling the main looper runs anything still queued, so a handler left over from a refused
        // call would reach got before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("first null  : Success", "again null Failed operation. : FailOperation"), got);
    }
}
