package com.renralia.joshige.mirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/** Job 14: local push alarms set from the game's pages, and their notifications. */
@RunWith(RobolectricTestRunner.class)
public class LocalPushTest {

    @Rule
    public TestSupport.Server server = new TestSupport.Server();

    Application app;
    String s;
    ActivityController<WebviewActivity> controller;
    WebView webView;
    WebViewClient client;
    ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestSupport.resetAppStatics();
        s = app.getString(R.string.site_url);
        try (FileWriter w = new FileWriter(new File(app.getApplicationInfo().dataDir, "setting.txt"))) {
            w.write("<local_push>1\n");   // the downloaded setting file
        }
        com.renralia.joshige.mirror.util.Preference.saveCallbackUrl(app.getString(R.string.joshige_url) + "top");
        controller = Robolectric.buildActivity(WebviewActivity.class).setup();
        webView = controller.get().findViewById(R.id.webView);
        client = shadowOf(webView).getWebViewClient();
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
    }

    @Test
    public void pagesScheduleAlarmsWhoseNotificationsOpenTheApp() throws Exception {
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.DATE, 3);
        // (Robolectric keeps the intent object that AlertSender reuses, so each is read at once.)
        client.onPageStarted(webView, s + "/mypage?recovery_interval=600&original_chara_id=1", null);
        assertEquals("Aoi: My energy is back. Shall we go out again?", message(alarm(1)));
        client.onPageStarted(webView, s + "/story/clear?branch_type=10&chara_id=2", null);
        assertEquals("Mio: Today was the best day ever!", message(alarm(2)));
        client.onPageStarted(webView, s + "/mypage?birthday=2000" + new SimpleDateFormat("MMdd").format(soon.getTime()) + "&chara_id=3", null);
        assertEquals("It's Rin's birthday! Don't forget the present.", message(alarm(3)));

        alarms.fireAlarm(alarm(3));
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("contents_3", notification.getChannelId());
        assertEquals("It's Rin's birthday! Don't forget the present.", notification.extras.getString(Notification.EXTRA_TEXT));
        notification.contentIntent.send();
        assertEquals(LogoActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        controller.get().findViewById(R.id.localPushOnButton).performClick();   // switched off
        controller.pause();
        assertNull(alarm(1));
    }

    @Test
    public void alarmTimesFollowThePage() {
        long before = System.currentTimeMillis();
        client.onPageStarted(webView, s + "/mypage?recovery_interval=90&fes_chara_id=2", null);
        client.onPageStarted(webView, s + "/story/clear?branch_type=2&chara_id=1", null);
        long after = System.currentTimeMillis();
        assertBetween(before + 90000, after + 90000, alarm(1).triggerAtTime);
        assertBetween(before + 3600000, after + 3600000, alarm(2).triggerAtTime);

        // A birthday more than 7 days off sets nothing; within 7 days, it fires that day at 10:00.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 9);
        client.onPageStarted(webView, s + "/mypage?birthday=2000" + new SimpleDateFormat("MMdd").format(day.getTime()), null);
        assertNull(alarm(3));
        day.add(Calendar.DATE, -3);
        client.onPageStarted(webView, s + "/mypage?birthday=2000" + new SimpleDateFormat("MMdd").format(day.getTime()), null);
        day.set(Calendar.HOUR_OF_DAY, 10);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        assertBetween(day.getTimeInMillis() - 1000, day.getTimeInMillis() + 1000, alarm(3).triggerAtTime);

        // A page without a recovery time cancels the stamina alarm.
        client.onPageStarted(webView, s + "/mypage?recovery_interval=0", null);
        assertNull(alarm(1));
    }

    private ShadowAlarmManager.ScheduledAlarm alarm(int id) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getRequestCode() == id) {
                return alarm;
            }
        }
        return null;
    }

    private static String message(ShadowAlarmManager.ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent().getStringExtra("message");
    }

    private static void assertBetween(long low, long high, long value) {
        if (value < low || value > high) {
            throw new AssertionError(value + " not in [" + low + ", " + high + "]");
        }
    }
}
