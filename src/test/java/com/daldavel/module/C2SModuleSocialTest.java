/*
 * These Robolectric tests start GameActivity afresh for each test, wait for its own
 * SocialInitialize result to be logged, and then call C2SModuleSocial, C2SModuleSns and
 * C2SModulePromotion through their static entry points. Answers are read either from the
 * GameActivity log tag or from handlers that append "name result error" strings to got, and they
 * are asserted as exact strings or regular expressions. waitFor advances the main looper between
 * checks, so asynchronous server answers and dialogs are in place before each assertion. Dialog
 * buttons are found by their exact label in the window's view tree. One test adds a dynamic proxy
 * to C2SModule.activityInterface to record the lifecycle calls that the activity passes on.
 */
package com.daldavel.module;

import static com.daldavel.module.GameStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.daldavel.module.activeuser.ActiveUser;
import com.daldavel.module.hiveauth.adult.HiveAdultAuthorization;
import com.daldavel.module.internal.sns.hub.C2SModuleSnsHub;
import com.daldavel.module.manager.ModuleManager;
import com.garratix.yxzg.GameActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import stubserver.StubServer;

/**
 * The game-services SDK from the program's start: the game activity initializes it from its
 * settings and logs each result; Social's Initialize, Info and Show, the lifecycle fan-out, and the
 * rules every API's call forms share. The stand-in servers answer.
 */
@RunWith(RobolectricTestRunner.class)
public class C2SModuleSocialTest {
    /**
     * Handlers append to this list in the order their answers arrive. Tests read it by index and
     * wait on its size, so each new answer is marked by got.size() reaching the next count.
     */
    private final List<String> got = new ArrayList<>();
    /**
     * Built in startGame; the lifecycle test drives this same controller, and gameApp reads its
     * activity after every test.
     */
    private ActivityController<GameActivity> game;

    /**
     * Runs once per class, before any activity is built, so the SDK's first requests already have
     * servers to answer them.
     */
    @BeforeClass
    public static void servers() throws Exception {
        StubServer.useFromThisJvm();
    }

    // Each test is a fresh start of the game: the SDK's statics outlive an activity in one JVM.
    @Before
    public void startGame() {
        // With social set back to null and a new handler list, initialization starts over, and no
        // handler left by an earlier test can be answered in this one.
        C2SModule.social = null;
        C2SModule.completionHandlerList = new C2SModule.C2SModuleCompletionHandlerList();
        // The permission is granted before setup(), so it already holds when the activity is
        // created, started and resumed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // setup() runs the activity to the resumed state synchronously, but its SocialInitialize
        // completes later; that is why every test first waits for the logged result.
        game = Robolectric.buildActivity(GameActivity.class).setup();
    }

    @After
    public void gameApp() {
        // Clears the app ID that ModuleManager holds for the activity, so the next test starts
        // without the value this test left.
        ModuleManager.getDatas(game.get()).setAppID(null);
    }

    // What the game activity logged for the API's results.
    private static List<String> logged(C2SModuleApi api) {
        // Unlike GameStart.logged, this keeps the whole message with its prefix. The trailing
        // space in the prefix stops one API's name from matching a longer name that begins with
        // it.
        return ShadowLog.getLogsForTag("GameActivity").stream().map(l -> l.msg)
                .filter(m -> m.startsWith("C2SModuleResult " + api + " ")).collect(Collectors.toList());
    }

    private C2SModuleCompletionHandler handler(String name) {
        // A successful call has a null error, so its string ends in " null"; the tests assert on
        // that ending.
        return (result, error) -> got.add(name + " " + result + " " + error);
    }

    private static View button(Dialog dialog, String label) {
        // Returns null while no TextView has exactly this text, so a waitFor condition can poll
        // until the dialog's content appears.
        return GameStart.find(dialog.getWindow().getDecorView(), v -> v instanceof TextView && label.equals(((TextView) v).getText().toString()));
    }

    @Test
    public void initializeReportsTheLoginStateAndDeviceOnceEveryModuleIsSetUp() throws Exception {
        waitFor(() -> !logged(C2SModuleApi.SocialInitialize).isEmpty());
        String result = logged(C2SModuleApi.SocialInitialize).get(0);
        // Each field is matched as a substring of the result map's text. "autoLoginType:," checks
        // that the value is empty, because the next field's comma follows the colon directly.
        for (String field : new String[] {"isAuthorized:false", "autoLoginType:,", "isPGSLogin:false", "did:" + ActiveUser.getDID()}) {
            assertTrue(result, result.contains(field));
        }
        // The error comes last in the logged message; " null" there means the initialization
        // succeeded.
        assertTrue(result, result.endsWith(" null"));
        assertEquals(2, C2SModule.inapp.libInApp.getBillingTargetNumber());
        // Once initialization has finished, the push, promotion, tracking and engagement modules
        // all exist as statics.
        assertTrue(C2SModule.push != null && C2SModule.promotion != null && C2SModule.tracking != null && C2SModule.engagement != null);
    }

    @Test
    public void initializeFailsForAnUnknownAppAndAsksForTheTermsWhenTold() throws Exception {
        waitFor(() -> !logged(C2SModuleApi.SocialInitialize).isEmpty());
        String unknownApp = "{\"appId\":\"com.unknown.app\"}";
        // An app ID that the servers do not know fails through the handler with a null result, not
        // through the returned error.
        C2SModuleSocial.Initialize(unknownApp, handler("unknown"));
        waitFor(() -> got.size() == 1);
        assertEquals("unknown null ACTIVE_USER_GETDID_FAIL : FailOperation", got.get(0));

        // started again with the terms agreement: a second call meanwhile waits, and is not
        // answered later in another call's place
        String settings = new String(game.get().getAssets().open("c2smodule.json").readAllBytes(), StandardCharsets.UTF_8);
        // replaceFirst on the first "{" puts checkAgreement:true as the first key of the outermost
        // object and leaves the rest of the settings unchanged.
        C2SModuleSocial.Initialize(settings.replaceFirst("\\{", "{\"checkAgreement\":true,"), handler("agreed"));
        // While the first call waits for the player, a second call returns OperationPending at
        // once. Its handler never fires, which the later wait for exactly two answers confirms:
        // index 1 belongs to "agreed".
        assertEquals(C2SModuleError.Code.OperationPending, C2SModuleSocial.Initialize(settings, handler("second")).getCode());
        // Idling the looper shows the terms dialog before the test searches it for the Agree
        // button.
        shadowOf(Looper.getMainLooper()).idle();
        button(ShadowDialog.getLatestDialog(), "Agree").performClick();
        waitFor(() -> got.size() == 2);
        assertTrue(got.get(1), got.get(1).startsWith("agreed Map:{"));
        // agreed once, the terms are not asked for again
        C2SModuleSocial.Initialize(settings.replaceFirst("\\{", "{\"checkAgreement\":true,"), handler("again"));
        waitFor(() -> got.size() == 3);
        assertTrue(got.get(2), got.get(2).startsWith("again Map:{"));
        // A successful start does not change how an unknown app is answered: it gets the same
        // error as the first call.
        C2SModuleSocial.Initialize(unknownApp, handler("last"));
        waitFor(() -> got.size() == 4);
        assertEquals("last null ACTIVE_USER_GETDID_FAIL : FailOperation", got.get(3));
    }

    @Test
    public void infoAndShowGiveNoticesTermsThePermissionCheckAndTheAdultCheck() throws Exception {
        waitFor(() -> !logged(C2SModuleApi.SocialInitialize).isEmpty());
        C2SModuleArgument notice = new C2SModuleArgument();
        notice.put("type", "notice");
        notice.put("serverId", "1");
        // Info takes either a C2SModuleArgument or a JSON string; both forms are called with the
        // same handler name, so their strings can be compared whole.
        C2SModuleSocial.Info(notice, handler("info"));
        waitFor(() -> got.size() == 1);
        // the string form reaches the same result
        C2SModuleSocial.Info("{\"type\":\"notice\",\"serverId\":\"1\"}", handler("info"));
        waitFor(() -> got.size() == 2);
        assertEquals(got.get(0), got.get(1));
        // In "}  : Success", one space comes from the handler's separator and the error text
        // supplies " : Success".
        assertTrue(got.get(0), got.get(0).matches("info Map:\\{.*url:https://activeuser.example/notice/com.garratix.yxzg/1.*\\}  : Success"));
        got.clear();
        C2SModuleSocial.Show("{\"type\":\"notice\",\"serverId\":\"2\"}", handler("notice"));
        waitFor(() -> got.size() == 1);
        // For server 2, the answer arrives with no player action, and its map holds cacheNo:1.
        assertTrue(got.get(0), got.get(0).matches("notice Map:\\{.*cacheNo:1.*\\}  : Success"));
        // a server's message is shown, and answered once the player closes it
        C2SModuleSocial.Show("{\"type\":\"notice\",\"serverId\":\"1\"}", handler("notice"));
        waitFor(() -> ShadowDialog.getLatestDialog() != null && button(ShadowDialog.getLatestDialog(), "The summer event starts today.") != null);
        // While the message dialog is shown, the handler has not yet been called; only the earlier
        // server-2 answer is in got.
        assertEquals(1, got.size());
        // Close is pressed with a raw ACTION_DOWN touch at time 0 and position (0,0), not with
        // performClick, so the button's touch handling is what answers the call.
        button(ShadowDialog.getLatestDialog(), "Close").dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        waitFor(() -> got.size() == 2);
        assertTrue(got.get(1), got.get(1).matches("notice Map:\\{.*cacheNo:7.*\\}  : Success"));

        C2SModuleSocial.Show("{\"type\":\"terms\"}", handler("terms"));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog terms = ShadowDialog.getLatestDialog();
        // The terms dialog's WebView must have loaded a URL that carries the app ID and language
        // "en".
        assertEquals("https://activeuser.example/terms?appid=com.garratix.yxzg&language=en",
                shadowOf((WebView) GameStart.find(terms.getWindow().getDecorView(), v -> v instanceof WebView)).getLastLoadedUrl());
        button(terms, "Close").performClick();
        // The dialog is closed synchronously by the click, and no answer is added to got: the
        // permission answer below is the third.
        assertTrue(!terms.isShowing());

        // nothing is denied: the check is recorded at once
        C2SModuleSocial.Show("{\"type\":\"requestPermission\"}", handler("permission"));
        waitFor(() -> got.size() == 3);
        assertEquals("permission Map:{type:requestPermission,isChecked:true} null", got.get(2));

        // the adult check needs a signed-in user; then the page's result comes back
        assertEquals(C2SModuleError.Code.InvalidArg, C2SModuleSocial.Show("{\"type\":\"adultAuth\",\"gameLanguage\":\"en\"}", handler("adult")).getCode());
        C2SModuleSns.Login("{\"type\":\"guest\"}", handler("login"));
        waitFor(() -> got.size() == 4);
        C2SModuleSocial.Show("{\"type\":\"adultAuth\",\"gameLanguage\":\"en\"}", handler("adult"));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof HiveAdultAuthorization);
        String page = new String(new URL("https://adultauth.example/auth/confirm?vid=" + C2SModule.getVID()).openStream().readAllBytes(), StandardCharsets.UTF_8);
        Matcher end = Pattern.compile("c2s://[^']+").matcher(page);
        assertTrue(end.find());
        WebView webView = (WebView) GameStart.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v instanceof WebView);
        // Passing that address to the dialog's WebViewClient acts as the page's navigation, and
        // that navigation delivers the result to the handler.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, end.group());
        waitFor(() -> got.size() == 5);
        assertEquals("adult Map:{result:0,type:adultAuth}  : Success", got.get(4));
    }

    @Test
    public void lifecycleCallsReachEveryModuleAndDestroyDropsTheSocialModule() throws Exception {
        waitFor(() -> !logged(C2SModuleApi.SocialInitialize).isEmpty());
        // The list holds weak references; references whose module has been collected are skipped.
        List<Class<?>> modules = C2SModule.activityInterface.stream().map(WeakReference::get).filter(m -> m != null).map(Object::getClass).collect(Collectors.toList());
        assertTrue(modules.containsAll(List.of(C2SModuleSocial.class, C2SModuleSnsHub.class, C2SModuleInapp.class, C2SModulePush.class,
                C2SModulePromotion.class, C2SModuleTracker.class, C2SModuleEngagement.class)));
        // every call goes to every module alike; this one records them
        List<String> calls = new ArrayList<>();
        // The proxy records each method's name with its arguments, formatted by
        // Arrays.deepToString so that nested String[] and int[] print their contents, and it
        // returns null for every call.
        C2SModuleActivityInterface module = (C2SModuleActivityInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {C2SModuleActivityInterface.class}, (proxy, method, args) -> {
                    calls.add(method.getName() + (args == null ? "" : Arrays.deepToString(args)));
                    return null;
                });
        // The local variable module keeps the proxy strongly reachable until the assertions, so
        // the weak reference is not cleared first.
        C2SModule.activityInterface.add(new WeakReference<>(module));

        Intent data = new Intent("picked");
        // setup() ran before the proxy was added, so creation, start and resume are not recorded;
        // the list starts at onPauseInternal.
        game.pause().stop().restart().resume().newIntent(data).windowFocusChanged(false);
        Intent pick = new Intent("pick");
        game.get().startActivityForResult(pick, 7);
        // Delivers RESULT_OK (-1) for request code 7, which appears as onActivityResultInternal[7,
        // -1, data].
        shadowOf(game.get()).receiveResult(pick, Activity.RESULT_OK, data);
        game.get().onRequestPermissionsResult(9, new String[] {Manifest.permission.CAMERA}, new int[] {0});
        game.pause().stop().destroy();
        assertEquals(List.of("onPauseInternal", "onStopInternal", "onRestartInternal", "onStartInternal", "onResumeInternal",
                "onNewIntentInternal[" + data + "]", "onWindowFocusChangedInternal[false]", "onActivityResultInternal[7, -1, " + data + "]",
                "onRequestPermissionsResult[9, [android.permission.CAMERA], [0]]", "onPauseInternal", "onStopInternal", "onDestroyInternal"), calls);
        // After destroy, the social module and the VID are both gone.
        assertNull(C2SModule.social);
        assertNull(C2SModule.getVID());
    }

    @Test
    public void badJsonAndAMissingLoginAreRefusedAtOnce() throws Exception {
        waitFor(() -> !logged(C2SModuleApi.SocialInitialize).isEmpty());
        // Truncated JSON is refused synchronously with InvalidJsonFormat.
        assertEquals(C2SModuleError.Code.InvalidJsonFormat, C2SModuleSocial.Show("{\"type\":", handler("bad")).getCode());
        assertEquals(C2SModuleError.Code.NeedLogin, C2SModulePromotion.Info("{\"type\":\"badge\",\"viewId\":1}", handler("badge")).getCode());
        // Idling the looper after the refusals shows that neither handler is called later.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(got.isEmpty());
    }
}
