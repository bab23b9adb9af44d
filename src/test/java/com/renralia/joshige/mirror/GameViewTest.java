/*
 * Drives the game view against the test server. The first test seeds a session cookie, popup ids
 * and device ids, then starts the activity and waits for its start-up requests. It then fires a
 * page start on the site to check that the push token and the ad id get registered. The second
 * test feeds load errors to the WebView client and checks the dialog, reload, top fallback and
 * go-back responses. It also checks network detection without mobile info and the dialog for a
 * missing login preference.
 */
package com.renralia.joshige.mirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renralia.joshige.mirror.util.JsgCommonHelper;
import com.renralia.joshige.mirror.util.Preference;
import com.renralia.vlink.sdk.VLinkManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

/** Job 6: the game view as the app starts it, its page-start work and its error paths. */
@RunWith(RobolectricTestRunner.class)
public class GameViewTest {

    @Rule
    public TestSupport.Server server = new TestSupport.Server();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * True when the server saw any request to path whose param equals value.
     */
    private boolean requested(String path, String param, String value) {
        return server.server.getRequests().stream().anyMatch(r -> r.path.equals(path) && value.equals(r.params.get(param)));
    }

    @Test
    public void gameViewStartsRegistersAndReportsPageStarts() {
        // Static, so it is set before the activity starts.
        WebviewActivity.startNotify = true;   // as in a fresh process
        VLinkManager.accessGetUniqueID(app, "1", "mirror");
        // Later steps need the device id, so the test waits until the id call has stored it.
        TestSupport.waitFor("vid3", () -> !VLinkManager.getVIDv3(app).isEmpty());
        // The server maps session s1 to sns id 100001 and offers popup 7; the saved cookie carries
        // s1 into the WebView.
        server.server.addSession("s1", "100001");
        server.server.setPopupIds(Collections.singletonList("7"));
        Preference.saveCookie("JSG_LOGIN_SESSION=s1");

        WebviewActivity activity = TestSupport.startGameView();
        WebView webView = activity.findViewById(R.id.webView);
        String j = app.getString(R.string.joshige_url);
        // The first load is j + top with app_id, and by then the cookie and the AppId user-agent
        // suffix are already set.
        assertEquals(j + "top?app_id=mirror", shadowOf(webView).getLastLoadedUrl());
        assertTrue(CookieManager.getInstance().getCookie(j + "top").contains("JSG_LOGIN_SESSION=s1"));
        assertTrue(webView.getSettings().getUserAgentString().endsWith("AppId/mirror;"));

        // after the service check: app start (sns id), terminal key, popup banners
        TestSupport.waitFor("popup banners", () -> {
            // The popup banner activity is the last start-up step, so its start means the earlier
            // requests were made.
            Intent next = shadowOf(activity).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(PopupbannerActivity.class.getName());
        });
        // The popup id list from the server is saved as "7".
        assertEquals("7", Preference.getPopupIds());
        // The server links the device id to 100001, and the locally saved app start data holds the
        // same sns id.
        TestSupport.waitFor("terminal key", () -> "100001".equals(server.server.getSnsIdOfTerminal(VLinkManager.getVIDv3(app))));
        JsgCommonHelper helper = new JsgCommonHelper(app);
        Preference.loadAppStartData(helper);
        assertEquals("100001", helper.getAppSnsId());

        // a page start on the site registers the push token, and the ad id once it is due
        helper.setAppStartTime("20260101120000");
        // App start data is saved again, with a set start time, before the page start.
        Preference.saveAppStartData(helper);
        VLinkManager.accessVLinkAPI(app, "1", "mirror", "100001");
        // Waits until the ad id is known, since it is the value ad_id_regist must carry.
        TestSupport.waitFor("accd", () -> !VLinkManager.getVLinkAccd(app).isEmpty());
        // Only the page-start hook is called here; no page is loaded.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, app.getString(R.string.site_url) + "/mypage", null);
        // Done when the ad id is marked registered and the stored push token no longer reads as
        // unregistered; the server must have had both requests, with sns id 100001 and the ad id.
        TestSupport.waitFor("push token and ad id", () -> Preference.checkAdIdRegist()
                && !Preference.isRegisterToken(app.getSharedPreferences("vcode_fcm", 0).getString("token", "")));
        assertTrue(requested("api/set_device_token", "sns_id", "100001"));
        assertTrue(requested("api/ad_id_regist", "ad_id", VLinkManager.getVLinkAccd(app)));
    }

    @Test
    public void errorsShowDialogsGoBackOrTop() {
        WebviewActivity activity = TestSupport.startGameView();
        WebView webView = activity.findViewById(R.id.webView);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        String top = app.getString(R.string.joshige_url) + "top?app_id=mirror";

        // A connect error on the top URL shows the connection dialog; its OK button reloads and
        // clears ErrorFlag.
        client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "refused", top);
        assertEquals(app.getString(R.string.connection_error_message), TestSupport.latestDialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor("reload", () -> shadowOf(webView).getReloadInvocations() == 1);
        assertFalse(WebviewActivity.ErrorFlag);

        // An unknown error on another host with no back history loads top; once back is possible,
        // the same error goes back instead.
        webView.loadUrl("http://elsewhere/");
        client.onReceivedError(webView, WebViewClient.ERROR_UNKNOWN, "not found", "http://elsewhere/x");
        assertEquals(top, shadowOf(webView).getLastLoadedUrl());
        shadowOf(webView).setCanGoBack(true);
        client.onReceivedError(webView, WebViewClient.ERROR_UNKNOWN, "not found", "http://elsewhere/x");
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        // a device without a mobile radio has no mobile network info; Wi-Fi is off here
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        // With no mobile info and Wi-Fi off, IsNetwork returns false rather than throwing.
        assertFalse(activity.IsNetwork());

        // With the login preferences cleared, a new activity shows the unknown-URL dialog.
        Preference.clearPreferences(app.getString(R.string.preference_name_login));
        Robolectric.buildActivity(WebviewActivity.class).setup();
        assertEquals(app.getString(R.string.unknow_url_message), TestSupport.latestDialogMessage());
    }
}
