/*
 * Checks that pages reported to the game view's WebViewClient schedule local push alarms with the
 * right message, request code and time. It also checks that firing an alarm posts a notification
 * that opens LogoActivity, and that switching local push off cancels the alarms on pause. A third
 * test covers sending the push token to the server and posting and logging a remote message.
 * Alarms are found by request code: 1 for recovery, 2 for story clear and 3 for birthday. setUp
 * writes the setting file and the start data, then waits until the game view has cleared the
 * placeholder notification.
 */
package com.renralia.joshige.mirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.messaging.RemoteMessage;
import com.renralia.joshige.mirror.notification.RemoteNotificationReceiver;
import com.renralia.joshige.mirror.util.JsgCommonHelper;
import com.renralia.joshige.mirror.util.Preference;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.stream.Collectors;

/** Jobs 14 and 15: local push alarms set from the game's pages, and remote push. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Rule
    public TestSupport.Server server = new TestSupport.Server();

    Application app = RuntimeEnvironment.getApplication();
    String s = app.getString(R.string.site_url);
    NotificationManager notifications = app.getSystemService(NotificationManager.class);
    ActivityController<WebviewActivity> controller;
    WebView webView;
    WebViewClient client;
    /**
     * Alarms are read from the shadow of the application's AlarmManager, the one resetAppStatics
     * puts into the AlertSender singleton.
     */
    ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

    @Before
    public void setUp() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The statics are reset before the view starts, so the alarm sender uses this test's
        // AlarmManager.
        TestSupport.resetAppStatics();
        // setting.txt is written into the data dir before the view starts, so local push alarms
        // are allowed when pages are reported.
        try (FileWriter w = new FileWriter(new File(app.getApplicationInfo().dataDir, "setting.txt"))) {
            w.write("<local_push>1\n");   // the downloaded setting file
        }
        Preference.saveCallbackUrl(app.getString(R.string.joshige_url) + "top");
        JsgCommonHelper common = new JsgCommonHelper(app);
        common.setAppSnsId("100001");
        Preference.saveAppStartData(common);
        // The game view clears all notifications once its resume check is answered; a notification
        // posted before it starts tells when that is done, so it can't clear one that a test posts.
        notifications.notify(0, new Notification.Builder(app, "default_channel").setSmallIcon(R.drawable.icon_push_small).build());
        controller = Robolectric.buildActivity(WebviewActivity.class).setup();
        TestSupport.waitFor("resume check", () -> shadowOf(notifications).getAllNotifications().isEmpty());
        webView = controller.get().findViewById(R.id.webView);
        client = shadowOf(webView).getWebViewClient();
    }

    @Test
    public void pagesScheduleAlarmsWhoseNotificationsOpenTheApp() throws Exception {
        // (Robolectric keeps the intent object that AlertSender reuses, so each is read at once.)
        client.onPageStarted(webView, s + "/mypage?recovery_interval=600&original_chara_id=1", null);
        // Each alarm's message is read straight after its page event, because a later event
        // overwrites the shared intent.
        assertEquals("Aoi: My energy is back. Shall we go out again?", message(alarm(1)));
        client.onPageStarted(webView, s + "/story/clear?branch_type=10&chara_id=2", null);
        assertEquals("Mio: Today was the best day ever!", message(alarm(2)));
        client.onPageStarted(webView, s + "/mypage?birthday=" + birthday(3) + "&chara_id=3", null);
        assertEquals("It's Rin's birthday! Don't forget the present.", message(alarm(3)));

        // fireAlarm runs the receiver, and idling the looper lets it post the notification.
        alarms.fireAlarm(alarm(3));
        shadowOf(Looper.getMainLooper()).idle();
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        // The notification uses the channel named after alarm 3.
        assertEquals("contents_3", notification.getChannelId());
        assertEquals("It's Rin's birthday! Don't forget the present.", notification.extras.getString(Notification.EXTRA_TEXT));
        // Sending the content intent starts LogoActivity, which the application shadow records.
        notification.contentIntent.send();
        assertEquals(LogoActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        controller.get().findViewById(R.id.localPushOnButton).performClick();   // switched off
        // Pausing with the switch off cancels all three alarms.
        controller.pause();
        assertNull(alarm(1));
        assertNull(alarm(2));
        assertNull(alarm(3));
    }

    @Test
    public void alarmTimesFollowThePage() {
        long before = System.currentTimeMillis();
        client.onPageStarted(webView, s + "/mypage?recovery_interval=90&fes_chara_id=2", null);
        client.onPageStarted(webView, s + "/story/clear?branch_type=2&chara_id=1", null);
        long after = System.currentTimeMillis();
        // recovery_interval is in seconds: 90 gives 90000 ms. Bracketing with the times before and
        // after the calls allows for the time they took.
        assertBetween(before + 90000, after + 90000, alarm(1).triggerAtTime);
        // Story clear with branch_type=2 is expected one hour (3600000 ms) after the call.
        assertBetween(before + 3600000, after + 3600000, alarm(2).triggerAtTime);

        // A birthday more than 7 days off sets nothing; within 7 days, it fires that day at 10:00.
        client.onPageStarted(webView, s + "/mypage?birthday=" + birthday(9), null);
        assertNull(alarm(3));
        client.onPageStarted(webView, s + "/mypage?birthday=" + birthday(6), null);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 6);
        // set() leaves the milliseconds of now in place, so the alarm at 10:00:00 that day is
        // checked within a second either way.
        day.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE), 10, 0, 0);
        assertBetween(day.getTimeInMillis() - 1000, day.getTimeInMillis() + 1000, alarm(3).triggerAtTime);

        client.onPageStarted(webView, s + "/mypage?recovery_interval=0", null);   // stamina full
        assertNull(alarm(1));
        // The full-stamina page cancels only the recovery alarm.
        assertNotNull(alarm(2));
        assertNotNull(alarm(3));
    }

    @Test
    public void tokenIsRegisteredAndPushedMessageIsPostedAndLogged() {
        // The four channel ids are sorted first, so the check does not depend on creation order.
        assertEquals("[contents_1, contents_2, contents_3, default_channel]", notifications.getNotificationChannels().stream()
                .map(NotificationChannel::getId).sorted().collect(Collectors.toList()).toString());

        // A page start leads to fetching the push token and saving it in the token preferences.
        client.onPageStarted(webView, s + "/mypage", null);
        TestSupport.waitFor("token saved", () -> !app.getSharedPreferences("token", Context.MODE_PRIVATE).getString("token", "").isEmpty());
        String token = app.getSharedPreferences("token", Context.MODE_PRIVATE).getString("token", "");
        standin.StandInServer.Request sent = null;
        for (standin.StandInServer.Request r : server.server.getRequests()) {
            // The last set_device_token request is kept; if none was sent, sent stays null and the
            // next assertion throws.
            sent = r.path.equals("api/set_device_token") ? r : sent;
        }
        assertEquals(token + " 100001", sent.params.get("push_token") + " " + sent.params.get("sns_id"));

        RemoteNotificationReceiver receiver = Robolectric.setupService(RemoteNotificationReceiver.class);
        // The message text travels under the data key "message".
        receiver.onMessageReceived(new RemoteMessage(Collections.singletonMap("message", "A new story is out!"), null));
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("default_channel", notification.getChannelId());
        assertEquals("A new story is out!", notification.extras.getString(Notification.EXTRA_TEXT));
        // The Answers log must contain the event name and the message text.
        assertTrue(ShadowLog.getLogsForTag("Answers").stream().anyMatch(
                item -> item.msg.contains("PushNotification") && item.msg.contains("A new story is out!")));
    }

    /** A birthday parameter (yyyyMMdd, the year is not read) for the day in this many days. */
    private static String birthday(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, days);
        // Digits are not pattern letters in SimpleDateFormat, so "2000" is copied literally and
        // only the month and day come from the calendar.
        return new SimpleDateFormat("2000MMdd").format(day.getTime());
    }

    private ShadowAlarmManager.ScheduledAlarm alarm(int id) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Alarms are matched by the request code of their PendingIntent; null means none is
            // scheduled, which the assertNull checks rely on.
            if (shadowOf(alarm.operation).getRequestCode() == id) {
                return alarm;
            }
        }
        return null;
    }

    private static String message(ShadowAlarmManager.ScheduledAlarm alarm) {
        // The saved intent is the one inside the PendingIntent, read for its message extra.
        return shadowOf(alarm.operation).getSavedIntent().getStringExtra("message");
    }

    private static void assertBetween(long low, long high, long value) {
        // Both bounds are inclusive, and the failure message shows the value and the range.
        assertTrue(value + " not in [" + low + ", " + high + "]", value >= low && value <= high);
    }
}
