/*
 * Shared helpers that bring the game to a fresh start in one JVM. start() clears every SDK static,
 * some by direct assignment and the private singletons by reflection, then builds GameActivity and
 * waits for its logged SocialInitialize result. waitFor polls a condition while advancing the main
 * looper. waitOpening also builds each activity that is started meanwhile. find searches a view
 * tree depth-first, and signIn logs a guest in through the same API that the game calls.
 */
package com.daldavel.module;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.daldavel.module.manager.ModuleEngagement;
import com.daldavel.module.push.Push;
import com.daldavel.module.tracking.C2STrackingManager;
import com.garratix.yxzg.GameActivity;
import com.miririx.NKBaseSDK;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * A fresh start of the game for a test: the SDK's statics outlive an activity in one JVM, so they
 * are dropped before the game activity starts and initializes the SDK from its settings.
 */
public final class GameStart {
    private GameStart() {
    }

    static GameActivity start() throws Exception {
        // Every module static is set to null, and a new handler list is set, so initialization
        // builds all modules again.
        C2SModule.social = null;
        C2SModule.inapp = null;
        C2SModule.hiveiap = null;
        C2SModule.push = null;
        C2SModule.promotion = null;
        C2SModule.tracking = null;
        C2SModule.engagement = null;
        C2SModule.completionHandlerList = new C2SModule.C2SModuleCompletionHandlerList();
        // These singletons are private statics, so they are cleared through reflection.
        clear(Push.class, "instance");
        clear(C2STrackingManager.class, "_instance");
        clear(ModuleEngagement.class, "isLoggedIn");
        clear(NKBaseSDK.class, "mInstance");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // setup() creates, starts and resumes the activity; the wait lets its asynchronous
        // initialization finish before the caller continues.
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        waitFor(() -> !logged(C2SModuleApi.SocialInitialize).isEmpty());
        return game;
    }

    public static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // field.set(null, …) works only on a static field. A boolean is set to false; any other
        // primitive type would make the null assignment throw IllegalArgumentException.
        field.set(null, field.getType() == boolean.class ? false : null);
    }

    /** Runs the main looper, its clock moving on, until done. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds, each advancing the looper clock by 20 ms and sleeping 20 ms so that
        // background threads can progress: about 10 seconds before the final assertion fails.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Runs the main looper, and opens each activity that is started meanwhile into opened, until done holds. */
    public static void waitOpening(BooleanSupplier done, List<Activity> opened) {
        try {
            waitFor(() -> {
                // getNextStartedActivity removes the intent from the queue, so each started
                // activity is built only once. Intents with no component are dropped.
                Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (started != null && started.getComponent() != null) {
                    opened.add(open(started));
                }
                return done.getAsBoolean();
            });
        } catch (InterruptedException e) {
            // Wraps the interrupt so that callers need no throws clause.
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Activity open(Intent started) {
        try {
            // The activity is built with the intent it was started with, so it sees that intent's
            // extras, and then it is run to the resumed state.
            return Robolectric.buildActivity((Class<Activity>) Class.forName(started.getComponent().getClassName()), started).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** What the game activity logged for the API's results. */
    static List<String> logged(C2SModuleApi api) {
        // Removes the prefix, leaving only the result and the error.
        return ShadowLog.getLogsForTag("GameActivity").stream().map(l -> l.msg)
                .filter(m -> m.startsWith("C2SModuleResult " + api + " ")).map(m -> m.substring(("C2SModuleResult " + api + " ").length()))
                .collect(Collectors.toList());
    }

    /** The first view in view's tree that matches. */
    public static View find(View view, Predicate<View> match) {
        // Preorder search: the root itself is tested first, then each child's subtree in order.
        if (match.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A guest signs in, as the game does; answers the vid. */
    static String signIn() throws InterruptedException {
        // No handler is given, so the result is seen only through the activity's log.
        C2SModuleSns.Login("{\"type\":\"guest\"}");
        waitFor(() -> !logged(C2SModuleApi.SnsLogin).isEmpty());
        // If the VID is missing, the logged login result becomes the failure message.
        assertTrue(logged(C2SModuleApi.SnsLogin).get(0), C2SModule.getVID() != null);
        return C2SModule.getVID();
    }
}
