/*
 * Turns a broadcast into a status-bar notification. onReceive asks the hooks isValid, getMessage
 * and getPendingIntent, builds a notification whose tap opens LogoActivity with a "notification"
 * flag, posts it and then calls the subclass's logNotification. Every notification is posted under
 * the same fixed id, so a new one replaces any still shown.
 */
package com.renralia.joshige.mirror.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.renralia.joshige.mirror.App;
import com.renralia.joshige.mirror.LogoActivity;
import com.renralia.joshige.mirror.R;

import org.apache.commons.lang3.StringUtils;

public abstract class BaseNotificationReceiver
       extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if(!isValid(intent)){
            return;
        }


        String message = getMessage(intent);
        // A missing or empty message posts nothing and logs nothing.
        if (message.equals("")) return;
        String channelId = intent.getStringExtra("channelId");

        PendingIntent pendingIntent = getPendingIntent(intent);
        Notification notification = getNotification(pendingIntent, message, channelId);

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The app_name resource id is used as the notification id for every post, which makes each
        // post replace the last.
        notificationManager.notify(R.string.app_name, notification);

        logNotification(intent, "onReceive");
    }

    /**
     * A missing extra becomes "", so onReceive can compare without a null check.
     */
    protected String getMessage( Intent intent ){
        String message = intent.getStringExtra( "message" );
        if( message == null ) {
            message = "";
        }

        return message;
    }

    // 通知からアプリを開いた際のIntent
    protected Intent getIntent( Context context ) {
        Intent intent = new Intent( context.getApplicationContext(), LogoActivity.class );
        // Replaces the component with the runtime package's LogoActivity; the MAIN action and
        // LAUNCHER category match how the launcher opens the app.
        intent.setClassName( context.getPackageName(), context.getPackageName() + ".LogoActivity" );
        intent.setAction( Intent.ACTION_MAIN );
        intent.addCategory( Intent.CATEGORY_LAUNCHER );
        intent.putExtra( "notification", true );
        return intent;
    }

    protected Notification getNotification( PendingIntent pendingIntent, String message, String channelId ){


        Notification.Builder builder;



        // From API 26 a builder needs a channel, so a null or empty channelId falls back to the
        // default channel resource.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            if (StringUtils.isEmpty(channelId)) {
                channelId = App.getInstance().getString(R.string.notification_channel_id);
            }
            builder = new Notification.Builder(App.getInstance(), channelId);
        }
        else {
            builder = new Notification.Builder(App.getInstance());
        }

        builder.setContentIntent(pendingIntent);
        builder.setTicker(App.getInstance().getString(R.string.notification_message));
        builder.setContentTitle(App.getInstance().getString(R.string.app_name));
        builder.setContentText(message);
        builder.setSmallIcon(R.drawable.icon_push_small);
        builder.setLargeIcon( BitmapFactory.decodeResource( App.getInstance().getResources(), R.drawable.icon_push ) );


        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(ContextCompat.getColor(App.getInstance(), R.color.notice_icon_background));
        }


        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
            // Building the style with the builder attaches it, so the expanded view shows the full
            // message without a further call.
            Notification.BigTextStyle style = new Notification.BigTextStyle( builder );
            style.bigText( message );
            style.setBigContentTitle( App.getInstance().getString(R.string.app_name) );
        }

        // Tapping the notification dismisses it.
        builder.setAutoCancel( true );

        if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O ){
            return builder.build();
        }else{
            // Below API 26 the older getNotification() call produces the notification.
            return builder.getNotification();
        }
    }

    /**
     * Request code 0 is shared by every notification from this class; subclasses override this to
     * vary it.
     */
    protected PendingIntent getPendingIntent(Intent intent) {
        return createPendingIntent(intent, 0, PendingIntent.FLAG_ONE_SHOT);
    }

    /**
     * The incoming intent is not used as the target; the tap always opens getIntent's launcher
     * intent, and requestCode and flag only set the PendingIntent's identity.
     */
    protected PendingIntent createPendingIntent( Intent intent, int requestCode, int flag ){
        final Intent notificationIntent = getIntent( App.getInstance() );

        return PendingIntent.getActivity( App.getInstance(), requestCode, notificationIntent, flag );
    }

    /**
     * Hook for subclasses; by default every broadcast is accepted.
     */
    protected boolean isValid(Intent intent){
        return true;
    }

    protected abstract void logNotification(Intent intent, String eventName);
}
