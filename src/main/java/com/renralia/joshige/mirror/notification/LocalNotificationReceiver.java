/*
 * Handles the alarms that AlertSender sets. It uses the notification_id extra as the PendingIntent
 * request code, so each local push type gets its own tap intent, and it logs that id with the
 * message.
 */
package com.renralia.joshige.mirror.notification;

import android.app.PendingIntent;
import android.content.Intent;

import com.renralia.joshige.mirror.util.AnswersLog;

public class LocalNotificationReceiver
        extends BaseNotificationReceiver{
    /**
     * Used when the extra is missing, which matches the base class's request code.
     */
    private static final int PUSH_DEFAULT_ID = 0;
    @Override
    protected PendingIntent getPendingIntent( Intent intent ) {
        int notificationId = intent.getIntExtra("notification_id", PUSH_DEFAULT_ID);
        return createPendingIntent(intent, notificationId, PendingIntent.FLAG_ONE_SHOT);
    }

    @Override
    protected void logNotification( Intent intent, String eventName ){
        int notificationId = intent.getIntExtra("notification_id", PUSH_DEFAULT_ID);
        String message = getMessage(intent);

        AnswersLog.logLocalNotification( String.valueOf(notificationId), message, eventName );
    }

}
