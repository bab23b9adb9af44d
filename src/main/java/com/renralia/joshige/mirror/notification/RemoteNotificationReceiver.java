/*
 * Hooks the FCM message callbacks. After the superclass handles a message, it takes the text from
 * the data payload's "message" key or from the notification body, keeps it in a field and logs it
 * with the event name.
 */
package com.renralia.joshige.mirror.notification;

import com.google.firebase.messaging.RemoteMessage;
import com.renralia.joshige.mirror.util.AnswersLog;
import com.renralia.vcode.fcm.VCFirebaseMessagingService;

public class RemoteNotificationReceiver
        extends VCFirebaseMessagingService {

    /**
     * Carries the text from a callback to logNotification; it is overwritten on every message and
     * becomes null when the data lacks the key.
     */
    private String message = "";

    @Override
    protected void DataMessageReceived(RemoteMessage remoteMessage){
        super.DataMessageReceived(remoteMessage);
        message = remoteMessage.getData().get("message");
        logNotification("DataMessageReceived");
    }

    @Override
    protected void MessageReceived(RemoteMessage remoteMessage){
        super.MessageReceived(remoteMessage);
        // For data-only messages getNotification() returns null, so this path expects a
        // notification payload.
        message = remoteMessage.getNotification().getBody();
        logNotification("MessageReceived");
    }

    private void logNotification(String eventName){
        AnswersLog.logPushNotification(message, eventName);
    }

}
