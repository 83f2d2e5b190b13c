/*
 * Checks the push statics after a game start. Description both writes and reads the push settings,
 * while Register and Unregister add and remove local pushes as alarms, which the test inspects
 * through ShadowAlarmManager. Answers are collected as text in got and awaited by count.
 */
package com.daldavel.module;

import static com.daldavel.module.GameStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.garratix.yxzg.GameActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** Push from the game's start: its settings and local pushes, through the static APIs a game calls. */
@RunWith(RobolectricTestRunner.class)
public class C2SModulePushTest {
    private final List<String> got = new ArrayList<>();

    @BeforeClass
    public static void servers() throws Exception {
        StubServer.useFromThisJvm();
    }

    private C2SModuleCompletionHandler handler(String name) {
        return (result, error) -> got.add(name + " " + result + " " + error);
    }

    @Test
    public void descriptionSetsAndReportsTheSettingsAndLocalPushesAreRegisteredAndCancelled() throws Exception {
        GameActivity game = GameStart.start();
        // The token has to exist before the settings are read, because the expected text ends with
        // it.
        waitFor(() -> C2SModule.push.libPush.getRegistrationId() != null);
        String token = C2SModule.push.libPush.getRegistrationId();

        C2SModulePush.Description("{\"usePush\":false,\"sound\":false,\"useNotice\":true,\"operationLocal\":false}", handler("set"));
        // A null argument reads the settings without changing them. The cast picks the
        // C2SModuleArgument overload over the String one.
        C2SModulePush.Description((C2SModuleArgument) null, handler("read"));
        waitFor(() -> got.size() == 2);
        String settings = "usePush:false,useNotice:true,useNight:false,sound:false,vibrate:true,operationGCM:true,operationLocal:false,pushToken:" + token;
        // Both the set answer and the read answer must contain every setting, that is, the values
        // just written plus the fields that were not passed.
        for (String result : got) {
            for (String setting : settings.split(",")) {
                assertTrue(result, result.contains(setting));
            }
        }

        ShadowAlarmManager alarms = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
        long now = System.currentTimeMillis();
        String energy = "{\"pushId\":7,\"after\":60,\"title\":\"Energy full\",\"message\":\"Your energy is full again.\"}";
        // Without after, Register is refused at once.
        assertEquals(C2SModuleError.Code.InvalidArg, C2SModulePush.Register("{\"pushId\":7}", handler("no time")).getCode());
        C2SModulePush.Register(energy, handler("register"));
        // replace turns every 7 into 8, so this registers pushId 8. The string holds no other 7
        // that could change.
        C2SModulePush.Register(energy.replace("7", "8"));
        waitFor(() -> got.size() == 3 && GameStart.logged(C2SModuleApi.PushRegister).size() == 1);
        assertTrue(got.get(2), got.get(2).startsWith("register Map:{") && got.get(2).contains("title:Energy full"));
        assertEquals(2, alarms.getScheduledAlarms().size());
        // The next alarm must fire about 60 seconds after now, within five seconds either way. For
        // example, now + 60000 ms, give or take 5000.
        assertTrue(Math.abs(alarms.peekNextScheduledAlarm().getTriggerAtMs() - now - 60000) < 5000);

        // one id, a numeric string or a list
        C2SModulePush.Unregister("{\"pushId\":\"7\"}", handler("unregister"));
        C2SModulePush.Unregister("{\"pushId\":[8,9]}", handler("unregister"));
        waitFor(() -> got.size() == 5);
        // A numeric string comes back as a one-element array and a list comes back as given. Id 9
        // was never registered, yet the two cancels still leave no alarms.
        assertEquals(List.of("unregister Map:{pushId:Array[7]} null", "unregister Map:{pushId:[8, 9]} null"), got.subList(3, 5));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
