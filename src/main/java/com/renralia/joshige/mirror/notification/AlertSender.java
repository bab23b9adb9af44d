/*
 * Schedules and cancels local notifications through AlarmManager. Each call fills one shared
 * intent aimed at LocalNotificationReceiver with an action, a message and an id, and wraps it in a
 * broadcast PendingIntent keyed by that id. It then either cancels the alarm or sets a new one.
 * The nested holder builds that intent and the AlarmManager from the static context on first use,
 * so an AlertSender must be constructed before either method is called.
 */
package com.renralia.joshige.mirror.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.renralia.joshige.mirror.util.AnswersLog;

public class AlertSender {
	/**
	 * Static and shared by every instance, so the last constructor call wins; the holder's fields
	 * are built from it only once.
	 */
	static Context mContext;
	public AlertSender( Context context ){
		mContext = context;
	}
	
	public void localPushCancelInJava( int notification_id ){
		Intent localPushIntent = LocalPushSinglton.getInstance().localPushIntent;
		localPushIntent.setAction("alartAction");
		localPushIntent.putExtra("message", "");
		localPushIntent.putExtra("notification_id", notification_id);
		
		// PendingIntent matching ignores extras, so the same action, receiver and request code as
		// localPushInJava give a PendingIntent that matches the scheduled one and can be
		// cancelled.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext.getApplicationContext(), notification_id, localPushIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		LocalPushSinglton.getInstance().alarmManager.cancel(pendingIntent);
	}

	public void localPushInJava( String message, int delay, int notification_id ){
		// An empty message schedules nothing; a null message throws here.
		if ( message.equals("") == true ) return;
		// インテントの作成
		Intent localPushIntent = LocalPushSinglton.getInstance().localPushIntent;
		localPushIntent.setAction("alartAction");
		localPushIntent.putExtra("message", message);
		localPushIntent.putExtra("notification_id", notification_id);

		// The notification id doubles as the push-type tag; an unmapped id yields null, and the
		// receiver then falls back to the default channel.
		String channelId = NotificationSettings.getChannelIdByTag(notification_id);
		localPushIntent.putExtra("channelId", channelId);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext.getApplicationContext(), notification_id, localPushIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		long current_time = System.currentTimeMillis();
		
		try {
			// Clears any alarm still pending for this id, then sets the new one in wall-clock
			// time; for example, a delay of 60000 fires one minute from now.
			LocalPushSinglton.getInstance().alarmManager.cancel(pendingIntent);
			LocalPushSinglton.getInstance().alarmManager.set(AlarmManager.RTC, current_time + delay, pendingIntent);
		}catch (Exception e) {
			AnswersLog.logSetLocalNotificationFailed("Set local push failed.",  "localPushInJava" ,  notification_id );
		}
	}

	//Localpushをシングルトンにする。
	static private class LocalPushSinglton {
		private final static LocalPushSinglton instance = new LocalPushSinglton();
		public static LocalPushSinglton getInstance() { return instance; }
		private Intent localPushIntent = new Intent(mContext.getApplicationContext(), LocalNotificationReceiver.class);
		private AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
	}
}
