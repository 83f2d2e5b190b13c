/*
 * Each payment test gets a new game process: the constructor clears the payment and tracking
 * statics, builds GameActivity, and waits for its own initialization. start() then initializes the
 * SDK again from the shipped settings, with the Inapp entry replaced, and signIn() logs in; each
 * clears got, so later reads see only fresh answers. next() expects exactly one new answer. await
 * and awaitPage keep the looper running and build every activity that the SDK starts, such as the
 * store's screen.
 */
package com.daldavel.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import com.daldavel.module.tracking.C2STrackingManager;
import com.garratix.yxzg.GameActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import stubserver.StubServer;

/**
 * The program's start for the payment modules' tests: a new process's game activity, which starts
 * the SDK from its settings; then the SDK started again with the shipped settings, their payment
 * entry the test's own, as a game gives them; the player signed in.
 */
final class PaymentGame {
    static final String APP = "com.garratix.yxzg";

    final ActivityController<GameActivity> game;
    /** What the tests' handlers got, as "name argument error". */
    final List<String> got = new CopyOnWriteArrayList<>();

    PaymentGame() throws Exception {
        // The servers must answer before the activity's initialization sends its first request.
        StubServer.useFromThisJvm();
        C2SModule.social = null;
        C2SModule.inapp = null;
        C2SModule.hiveiap = null;
        C2SModule.completionHandlerList = new C2SModule.C2SModuleCompletionHandlerList();
        // Tracking is reset before the activity is built, so initialization creates a new manager.
        newTracking();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        game = Robolectric.buildActivity(GameActivity.class).setup();
        await(() -> !logged(C2SModuleApi.SocialInitialize).isEmpty());
    }

    private static void newTracking() throws Exception {
        C2SModule.tracking = null;
        Field instance = C2STrackingManager.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Starts the SDK again with the shipped settings, their Inapp entry replaced by the test's own
     * ("Inapp":{…} or "HiveIAP":{});
     * a game that names HiveIAP has no store billing module.
     */
    void start(String payment) throws Exception {
        newTracking();
        // A HiveIAP entry drops the store billing module first, so initialization does not keep
        // the one that was built before.
        if (payment.startsWith("\"HiveIAP\"")) {
            C2SModule.inapp = null;
        }
        String shipped;
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("c2smodule.json")) {
            shipped = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The pattern matches the "Inapp": { entry up to its first "}", so the entry must contain
        // no nested braces, and the spacing must match the asset exactly. quoteReplacement makes
        // any $ or \ in payment literal.
        C2SModuleSocial.Initialize(shipped.replaceFirst("\"Inapp\": \\{[^}]*\\}", Matcher.quoteReplacement(payment)), handler("start"));
        await(() -> got.size() == 1);
        // The first answer must have a null error; otherwise the answer itself becomes the failure
        // message.
        assertTrue(got.get(0), got.get(0).endsWith(" null"));
        got.clear();
    }

    /** The player signs in with the hub account of the device. */
    void signIn() {
        C2SModuleSns.Login("{\"type\":\"auth\"}", handler("login"));
        await(() -> got.size() == 1);
        got.clear();
    }

    C2SModuleCompletionHandler handler(String name) {
        return (result, error) -> got.add(name + " " + result + " " + error);
    }

    /** The one result that the handlers got next. */
    String next() {
        await(() -> !got.isEmpty());
        // More than one answer fails the test, with the whole list as the message.
        assertEquals(got.toString(), 1, got.size());
        return got.remove(0);
    }

    /** What the game activity logged for the API's results. */
    static List<String> logged(C2SModuleApi api) {
        return logs("GameActivity", "C2SModuleResult " + api + " ");
    }

    static List<String> logs(String tag, String start) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).filter(m -> m.startsWith(start)).collect(Collectors.toList());
    }

    /** The game goes behind the screen that the store opens, which closes with its outcome, and comes back. */
    void coverAndResume() {
        game.pause();
        // The game is paused first, as it would be when covered; then the SDK's screen is opened
        // and the test waits until that screen finishes itself.
        Activity screen = awaitPage();
        await(screen::isFinishing);
        // Idling delivers the closed screen's outcome before the game resumes.
        shadowOf(Looper.getMainLooper()).idle();
        game.resume();
    }

    /** The next activity that the SDK opens over the game. */
    Activity awaitPage() {
        List<Activity> opened = new CopyOnWriteArrayList<>();
        GameStart.waitOpening(() -> !opened.isEmpty(), opened);
        return opened.get(0);
    }

    void await(BooleanSupplier done) {
        // Activities started while waiting are still built, but the test does not keep them.
        GameStart.waitOpening(done, new CopyOnWriteArrayList<>());
    }
}
