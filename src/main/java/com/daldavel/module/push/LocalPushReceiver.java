/*
 * Turns a fired local-push alarm into a notification, using the extras that Push.registerLocalpush
 * put on the broadcast and the settings that Push keeps in shared preferences. Those settings and
 * Push.isRunning decide whether anything is shown. Either way, if a Push instance exists, the
 * game's PushCallback is told the outcome: 1 when a notification was shown, 0 when it was held
 * back.
 */
package com.daldavel.module.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

/**
 * Shows a local push when its alarm goes off (Push.registerLocalpush), as the push settings allow:
 * not while push is off, nor while the game is in front unless operationLocal says so. Tapping the
 * notification opens the game.
 */
public class LocalPushReceiver extends BroadcastReceiver {
	private static final String CHANNEL = "push";

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle push = intent.getExtras();
		int noticeID = push.getInt("noticeID");
		SharedPreferences prefs = context.getSharedPreferences(Push.PREFERENCES, Context.MODE_PRIVATE);
		// Push must be exactly 3 for anything to show. While the game runs, operationLocal, which
		// defaults to true, must also allow it.
		boolean show = prefs.getInt("push", 3) == 3 && (!Push.isRunning || prefs.getBoolean("operationLocal", true));

		if (show) {
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification.Builder builder;
			// Notification channels exist from API 26 on, and creating an existing channel again
			// does not add a second one.
			if (Build.VERSION.SDK_INT >= 26) {
				manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Push", NotificationManager.IMPORTANCE_DEFAULT));
				builder = new Notification.Builder(context, CHANNEL);
			} else {
				builder = new Notification.Builder(context);
			}
			// The icon extra names a drawable resource. An unknown name gives 0, and the system
			// info icon is used instead.
			int icon = context.getResources().getIdentifier(push.getString("icon", ""), "drawable", context.getPackageName());
			// Sound and vibration each add their default only when set to 3. For example, sound 3
			// and vib 2 give DEFAULT_SOUND alone.
			int defaults = (prefs.getInt("sound", 3) == 3 ? Notification.DEFAULT_SOUND : 0) | (prefs.getInt("vib", 3) == 3 ? Notification.DEFAULT_VIBRATE : 0);
			Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			// Using noticeID as the request code keeps each notice's launch intent separate, and
			// FLAG_UPDATE_CURRENT refreshes one that is reused.
			builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.ic_dialog_info)
					.setContentTitle(push.getString("title"))
					.setContentText(push.getString("msg"))
					.setTicker(push.getString("ticker"))
					.setDefaults(defaults)
					.setAutoCancel(true)
					.setContentIntent(PendingIntent.getActivity(context, noticeID, launch, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
			if (push.getString("bigmsg") != null) {
				builder.setStyle(new Notification.BigTextStyle().bigText(push.getString("bigmsg")));
			}
			// Posting under noticeID replaces any notification with the same id that is still
			// shown.
			manager.notify(noticeID, builder.build());
		}

		Push instance = Push.getInstance();
		if (instance != null && instance.callback != null) {
			instance.callback.onReceivedLocalPush(noticeID, show ? 1 : 0);
		}
	}
}
