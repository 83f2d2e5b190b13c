/*
 * Registers with the stub push server, then schedules a local push and fires it through
 * Robolectric's AlarmManager shadow. The callback records "noticeId shown" for each delivery,
 * which shows whether a notification was posted under each push setting and foreground state. A
 * final register and unregister shows that cancelling removes the pending alarm.
 */
package com.daldavel.module.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.garratix.yxzg.GameActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** Push against the stand-in push server, and its local pushes through the AlarmManager. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @BeforeClass
    public static void servers() throws Exception {
        StubServer.useFromThisJvm();
    }

    @Test
    public void startRegistersAndLocalPushIsScheduledShownAndCancelled() throws Exception {
        Activity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        // The game's start has made the push library on the first game activity; this test makes it on its own.
        Field instance = Push.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Push push = Push.getInstance(activity);
        List<String> received = new ArrayList<>();
        push.registerCallbackHandler(new PushCallback() {
            public void onReceivedGCMPush(int noticeId, int shown) { }
            public void onReceivedLocalPush(int noticeId, int shown) { received.add(noticeId + " " + shown); }
        });
        push.start();
        // Registration completes in the background. The loop sleeps at most about 10 seconds
        // without idling the looper, until a registration id appears.
        for (int i = 0; i < 500 && push.getRegistrationId() == null; i++) {
            Thread.sleep(20);
        }
        assertNotNull(push.getRegistrationId());

        push.setPush(2);
        push.setOperationLocalPushOnRunning(false);

        Bundle bundle = new Bundle();
        bundle.putInt("noticeID", 7);
        // "after" is in seconds: 60 puts the trigger about now + 60000 ms, and the check allows 5
        // s of slack.
        bundle.putLong("after", 60);
        bundle.putString("title", "Energy full");
        bundle.putString("msg", "Your energy is full again.");
        long now = System.currentTimeMillis();
        push.registerLocalpush(bundle);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertTrue(Math.abs(alarm.getTriggerAtMs() - now - 60000) < 5000);

        // While the game is in front with operationLocal off, or with push off, no notification.
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // With setPush(2) and the game in front, this first firing calls back with shown 0. After
        // setPush(3) and a pause, the next firing calls back with shown 1.
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        push.setPush(3);
        push.onActivityPaused();
        // The first alarm was used up when it fired, so the push is registered again to get a new
        // alarm.
        push.registerLocalpush(bundle);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("7 0", "7 1"), received);
        // The notification id equals noticeID 7, and its title comes from the bundle's "title".
        assertEquals("Energy full", shadowOf(notifications).getNotification(7).extras.getString("android.title"));

        push.registerLocalpush(bundle);
        // Unregistering with the same noticeID cancels the pending alarm, leaving none scheduled.
        push.unRegisterLocalpush(7);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
