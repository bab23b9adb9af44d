package com.renralia.joshige.mirror;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renralia.joshige.mirror.util.Preference;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 16: the problem report, sent once for each "1" log flag from the app start answer. (The
 * charge start history and helper timer logs are checked at their moments in PurchaseTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class ChargeLogTest {

    @Rule
    public TestSupport.Server server = new TestSupport.Server();

    @Test
    public void problemReportIsPostedOncePerLogFlag() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestSupport.resetAppStatics();
        server.server.setLogFlag("1");
        String top = app.getString(R.string.joshige_url) + "top";
        Preference.saveCallbackUrl(top);
        WebviewActivity web = Robolectric.buildActivity(WebviewActivity.class).setup().get();
        TestSupport.waitFor("log flag", () -> "1".equals(app.getSharedPreferences("joshigelog", Context.MODE_PRIVATE).getString("log_flag", "")));

        WebView webView = web.findViewById(R.id.webView);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, top + "?app_id=mirror", null);
        client.onPageStarted(webView, top + "?app_id=mirror", null);
        TestSupport.waitFor("problem report", () -> !server.server.getPosts("android_app/problem_report").isEmpty());
        Thread.sleep(500);
        assertEquals(1, server.server.getPosts("android_app/problem_report").size());
        JSONObject report = new JSONObject(server.server.getPosts("android_app/problem_report").get(0).get("send_data"));
        assertEquals("blank", report.getString("product_id"));
        assertEquals("0", report.getString("rest_transaction_count"));
        assertEquals("mirror", report.getString("app_id"));
        assertEquals("51", report.getString("app_version"));
    }
}
