package com.garratix.yxzg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import org.robolectric.RuntimeEnvironment;

import com.snowfish.cn.ganga.helper.SFOnlineSplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import stubserver.StubServer;

/**
 * The program's start (README): the launcher activity from the manifest, its splash, then the
 * game activity that config.properties names, with the stand-in servers up. The log goes to
 * standard output.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    @SuppressWarnings("unchecked")
    public void launcherShowsSplashThenStartsTheGame() throws Exception {
        ShadowLog.stream = System.out;
        StubServer.useFromThisJvm();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        ActivityController<? extends Activity> splash = Robolectric.buildActivity(launcher, launch).setup();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SFOnlineSplashActivity.SPLASH_MILLIS));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());

        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class, next).setup();
        assertTrue(ShadowLog.getLogsForTag("GameActivity").stream().anyMatch(l -> l.type == Log.INFO && l.msg.startsWith("onInit 0")));
        game.pause().stop().destroy();
    }
}
