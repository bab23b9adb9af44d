// Stand-in for the maker's push library (vcode fcm, VCRegisterNotificationChannel): registers
// notification channels (API 26 and up; does nothing below).
package com.renralia.vcode.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public class VCRegisterNotificationChannel {

    /**
     * Creates the default channel: id = the app's string resource notification_channel_id,
     * name = the app label.
     */
    public void create(Context context) {
        int res = context.getResources().getIdentifier(
                "notification_channel_id", "string", context.getPackageName());
        if (res == 0) {
            return;
        }
        String name = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        create(context, context.getString(res), name, NotificationManager.IMPORTANCE_DEFAULT);
    }

    /** importance is a NotificationManager.IMPORTANCE_* value. */
    public void create(Context context, String id, String name, int importance) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel(id, name, importance));
    }
}
