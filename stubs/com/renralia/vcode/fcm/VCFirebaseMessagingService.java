// Stand-in for the maker's push library (vcode fcm, VCFirebaseMessagingService): turns received
// push messages into notifications that open the app's launcher activity.
package com.renralia.vcode.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * A message with a notification part goes to MessageReceived, a data-only message to
 * DataMessageReceived; subclasses may override both and call super.
 */
public class VCFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (remoteMessage.getNotification() != null) {
            MessageReceived(remoteMessage);
        } else {
            DataMessageReceived(remoteMessage);
        }
    }

    /** Posts the notification part's body. */
    protected void MessageReceived(RemoteMessage remoteMessage) {
        postNotification(remoteMessage.getNotification().getBody());
    }

    /** Posts the data's "message" text. */
    protected void DataMessageReceived(RemoteMessage remoteMessage) {
        postNotification(remoteMessage.getData().get("message"));
    }

    private void postNotification(String message) {
        if (message == null || message.length() == 0) {
            return;
        }
        String pkg = getPackageName();
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int channelRes = getResources().getIdentifier("notification_channel_id", "string", pkg);
            builder = new Notification.Builder(this, channelRes != 0 ? getString(channelRes) : "");
        } else {
            builder = new Notification.Builder(this);
        }
        int icon = getResources().getIdentifier("icon_push_small", "drawable", pkg);
        builder.setSmallIcon(icon != 0 ? icon : getApplicationInfo().icon)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText(message)
                .setAutoCancel(true);

        Intent launch = getPackageManager().getLaunchIntentForPackage(pkg);
        if (launch != null) {
            builder.setContentIntent(PendingIntent.getActivity(this, 0, launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }

        NotificationManager manager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // A new id per message, so one push does not replace the previous one.
        manager.notify((int) System.currentTimeMillis(), builder.build());
    }
}
