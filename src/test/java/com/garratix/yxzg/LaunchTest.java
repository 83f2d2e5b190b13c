/*
 * Runs the app's start path under Robolectric: the manifest's launcher activity, whose splash
 * hands over to GameActivity after SPLASH_MILLIS, then the game activity, checked through what it
 * logs under the tag "GameActivity". The phone-permission prompt is answered by touching OK and
 * delivering a granted result, and the test then waits for the game-services initialisation to be
 * logged.
 */
package com.garratix.yxzg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.TextView;

import com.daldavel.module.GameStart;
import com.daldavel.module.activeuser.useragree.AgreementUIActivity;
import com.miririx.NKBaseSDK;

import org.robolectric.RuntimeEnvironment;

import com.snowfish.cn.ganga.helper.SFOnlineSplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import stubserver.StubServer;

/**
 * The program's start (README): the launcher activity from the manifest, its splash, then the
 * game activity that config.properties names, which starts both SDKs, with the stand-in servers
 * up. The log goes to standard output.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    @SuppressWarnings("unchecked")
    public void launcherShowsSplashThenStartsTheGame() throws Exception {
        ShadowLog.stream = System.out;
        StubServer.useFromThisJvm();
        // A fresh start: the channel SDK of an earlier test in this JVM is dropped.
        GameStart.clear(NKBaseSDK.class, "mInstance");
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launcher class is loaded by name from the launch intent, so the test follows
        // whatever the manifest names.
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        ActivityController<? extends Activity> splash = Robolectric.buildActivity(launcher, launch).setup();

        // Advancing the main looper by the splash time lets the splash's delayed start of the next
        // activity run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SFOnlineSplashActivity.SPLASH_MILLIS));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());

        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class, next).setup();
        // setup() has already run the game's start, so onInit with code 0 is logged by now.
        assertTrue(ShadowLog.getLogsForTag("GameActivity").stream().anyMatch(l -> l.type == Log.INFO && l.msg.startsWith("onInit 0")));
        // The SDK's start asks for the phone permission; the player agrees.
        Intent permission = shadowOf(game.get()).getNextStartedActivity();
        AgreementUIActivity agreement = Robolectric.buildActivity(AgreementUIActivity.class, permission).setup().get();
        // Only an ACTION_DOWN is sent to the TextView reading "OK"; no ACTION_UP follows.
        GameStart.find(agreement.getWindow().getDecorView(), v -> v instanceof TextView && ((TextView) v).getText().toString().equals("OK"))
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Granted before the result is delivered, so any check the activity then makes finds the
        // permission held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ShadowActivity.PermissionsRequest request = shadowOf(agreement).getLastRequestedPermission();
        // Robolectric records a permission request but never answers it, so the granted result is
        // handed over by hand.
        agreement.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});

        // The game-services SDK reports its start to the game's delegate.
        GameStart.waitFor(() -> initialized() != null);
        // The message must contain "did:" with digits and end in " null"; on failure the whole
        // line is shown.
        assertTrue(initialized(), initialized().matches(".*did:[0-9]+.* null"));
        game.pause().stop().destroy();
    }

    private static String initialized() {
        // The first such message, or null while none is logged, which is what the wait above polls
        // for.
        return ShadowLog.getLogsForTag("GameActivity").stream().map(l -> l.msg)
                .filter(m -> m.startsWith("C2SModuleResult SocialInitialize ")).findFirst().orElse(null);
    }
}
