package com.renralia.joshige.mirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;
import com.renralia.joshige.mirror.notification.RemoteNotificationReceiver;
import com.renralia.joshige.mirror.util.JsgCommonHelper;
import com.renralia.joshige.mirror.util.Preference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.Map;
import java.util.TreeSet;

/** Job 15: the push token registered with the site, and a pushed message shown and logged. */
@RunWith(RobolectricTestRunner.class)
public class RemotePushTest {

    @Rule
    public TestSupport.Server server = new TestSupport.Server();

    @Test
    public void tokenIsRegisteredAndPushedMessageIsPostedAndLogged() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestSupport.resetAppStatics();
        Preference.saveCallbackUrl(app.getString(R.string.joshige_url) + "top");
        JsgCommonHelper common = new JsgCommonHelper(app);
        common.setAppSnsId("100001");
        Preference.saveAppStartData(common);
        WebviewActivity web = Robolectric.buildActivity(WebviewActivity.class).setup().get();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        TreeSet<String> channels = new TreeSet<>();
        for (NotificationChannel channel : manager.getNotificationChannels()) {
            channels.add(channel.getId());
        }
        assertEquals("[contents_1, contents_2, contents_3, default_channel]", channels.toString());

        WebView webView = web.findViewById(R.id.webView);
        shadowOf(webView).getWebViewClient().onPageStarted(webView, app.getString(R.string.site_url) + "/mypage", null);
        TestSupport.waitFor("token saved", () -> !app.getSharedPreferences("token", Context.MODE_PRIVATE).getString("token", "").isEmpty());
        String token = app.getSharedPreferences("token", Context.MODE_PRIVATE).getString("token", "");
        Map<String, String> sent = null;
        for (standin.StandInServer.Request r : server.server.getRequests()) {
            if (r.path.equals("api/set_device_token")) {
                sent = r.params;
            }
        }
        assertEquals(token, sent.get("push_token"));
        assertEquals("100001", sent.get("sns_id"));

        RemoteNotificationReceiver receiver = Robolectric.setupService(RemoteNotificationReceiver.class);
        receiver.onMessageReceived(new RemoteMessage(Collections.singletonMap("message", "A new story is out!"), null));
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("default_channel", notification.getChannelId());
        assertEquals("A new story is out!", notification.extras.getString(Notification.EXTRA_TEXT));
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Answers")) {
            logged |= item.msg.contains("PushNotification") && item.msg.contains("A new story is out!");
        }
        assertTrue(logged);
    }
}
