/*
 * Registers notification channels and fills a static map from local push type to channel id.
 * getChannelIdByTag reads that map, so setChannel must run first, and calling it again rebuilds
 * the map.
 */
package com.renralia.joshige.mirror.notification;

import android.app.Activity;
import android.util.SparseArray;

import com.renralia.joshige.mirror.util.LocalPushHelper;
import com.renralia.vcode.fcm.VCRegisterNotificationChannel;

public class NotificationSettings {
    private static final String LOCAL_CHANNEL_ID_1 = "contents_1";
    private static final String LOCAL_CHANNEL_NAME_1 = "スタミナ回復通知";

    private static final String LOCAL_CHANNEL_ID_2 = "contents_2";
    private static final String LOCAL_CHANNEL_NAME_2 = "ストーリークリア時通知";

    private static final String LOCAL_CHANNEL_ID_3 = "contents_3";
    private static final String LOCAL_CHANNEL_NAME_3 = "お誕生日メッセージ";

    /**
     * Static and null until setChannel runs; each call replaces it with a fresh map.
     */
    private static SparseArray<String> channelList;

    private final VCRegisterNotificationChannel registerNotificationChannel  = new VCRegisterNotificationChannel();

    public void setChannel( Activity activity ){
        registerNotificationChannel.create( activity );
        // Each of the three local channels is registered with its id, display name and the value
        // 2.
        registerNotificationChannel.create( activity, LOCAL_CHANNEL_ID_1, LOCAL_CHANNEL_NAME_1 , 2);
        registerNotificationChannel.create( activity, LOCAL_CHANNEL_ID_2, LOCAL_CHANNEL_NAME_2, 2);
        registerNotificationChannel.create( activity, LOCAL_CHANNEL_ID_3, LOCAL_CHANNEL_NAME_3, 2 );

        // The map is built after the channels are registered, so a looked-up id names a channel
        // that already exists.
        channelList = new SparseArray<String>();
        channelList.put( LocalPushHelper.LOCAL_PUSH_TYPE_STAMINA_RECOVERY, LOCAL_CHANNEL_ID_1);
        channelList.put( LocalPushHelper.LOCAL_PUSH_TYPE_STORY_CLEAR, LOCAL_CHANNEL_ID_2);
        channelList.put( LocalPushHelper.LOCAL_PUSH_TYPE_HAPPY_BIRTHDAY, LOCAL_CHANNEL_ID_3);

    }

    /**
     * Returns null for a tag that is not one of the three mapped push types.
     */
    public static String getChannelIdByTag( int tag ){
        return channelList.get(tag);
    }
}
