package com.renralia.joshige.mirror;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.vending.billing.StandInBillingService;
import com.renralia.joshige.mirror.notification.AlertSender;
import com.renralia.joshige.mirror.notification.LocalNotificationReceiver;
import com.renralia.joshige.mirror.util.Preference;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** Shared by the tests: the stand-in server on the port the URL strings name, waiting, billing. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Runs the stand-in server on the port of the URL strings for each test, then stops it. */
    public static class Server extends ExternalResource {
        public StandInServer server;

        @Override
        protected void before() throws Throwable {
            int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.joshige_url)).getPort();
            System.setProperty("standin.server", "http://localhost:" + port + "/");
            server = StandInServer.start(port);
        }

        @Override
        protected void after() {
            server.stop();
        }
    }

    /**
     * Lets the main looper run, moving its clock on 100 ms a turn (animations, delayed posts), until
     * the condition holds; background tasks run on their own threads meanwhile.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Robolectric's WebView, which also keeps what postUrl was given: each as "url body", the last whole. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        final List<String> posts = new ArrayList<>();
        String postedUrl;
        byte[] postedData;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            posts.add(url + " " + new String(postData));
            postedUrl = url;
            postedData = postData;
        }
    }

    /** Binds the given billing service as the store app would, for the billing intent. */
    public static void bindBilling(StandInBillingService service) {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName("com.android.vending", "StandInBillingService"), service);
    }

    /**
     * Puts the app's process-wide static flags back to their values at process start (they outlive
     * one test inside the shared sandbox).
     */
    public static void resetAppStatics() {
        WebviewActivity.startNotify = true;
        WebviewActivity.ErrorFlag = false;
        WebviewActivity.popupBannerActive = false;
        WebviewActivity.incompleteSettlementing = false;
        WebviewActivity.retryProcess = true;
        WebviewActivity.retryMessage = true;
        WebviewActivity.chargeErrorReponseCode = 0;
        WebviewActivity.chargeErrorMessage = "";
        WebviewActivity.localPushButtonSetting = true;
        WebviewActivity.localPushMasterSetting = false;
        BaseActivity.transfer = false;
        // AlertSender keeps the alarm manager and intent of the first context it saw.
        Application app = RuntimeEnvironment.getApplication();
        new AlertSender(app);
        try {
            Field instance = Class.forName(AlertSender.class.getName() + "$LocalPushSinglton").getDeclaredField("instance");
            instance.setAccessible(true);
            Object singleton = instance.get(null);
            for (Field f : singleton.getClass().getDeclaredFields()) {
                f.setAccessible(true);
                if (f.getType() == Intent.class) {
                    f.set(singleton, new Intent(app, LocalNotificationReceiver.class));
                } else if (f.getType() == AlarmManager.class) {
                    f.set(singleton, app.getSystemService(AlarmManager.class));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Starts the game view as the app does once a start URL (J+"top") is stored, storage
     * permissions granted.
     */
    public static WebviewActivity startGameView() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Preference.saveCallbackUrl(app.getString(R.string.joshige_url) + "top");
        return Robolectric.buildActivity(WebviewActivity.class).setup().get();
    }

    /** The message of the latest alert dialog. */
    public static String latestDialogMessage() {
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
    }
}
