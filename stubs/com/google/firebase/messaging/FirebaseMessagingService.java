/*
 * Stand-in for Firebase Cloud Messaging's service base class
 * (com.google.firebase.messaging.FirebaseMessagingService): an ordinary Service whose message
 * and token callbacks do nothing until a subclass overrides them. Nothing connects to a push
 * service; callers hand messages to onMessageReceived themselves.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Base class for the app's push receiver. */
public class FirebaseMessagingService extends Service {

    /** Called for each received message. */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    /** Not bindable. */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
