/*
 * Drives a data transfer end to end in one test against the local test server. The non-member
 * top's transfer button starts the game view on the transfer start page. The test then feeds the
 * web view client the redirect targets that submitting codes would give. An unknown code must
 * bring the error dialog, and a known one must store the new SNS id and show the confirmation
 * dialog. Confirming must clear transfer mode, load the top page and make the server's session
 * check name the new id.
 */
package com.renralia.joshige.mirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renralia.joshige.mirror.util.JsgCommonHelper;
import com.renralia.joshige.mirror.util.Preference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/** Job 13: data transfer from the non-member top through the game view's transfer pages. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {

    @Rule
    public TestSupport.Server server = new TestSupport.Server();

    @Test
    public void transferStoresNewSnsIdAndLeavesTransferMode() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestSupport.resetAppStatics();
        // Every media source reports 1000 ms and no preparation delay, so players the activities
        // create can be prepared in Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        String j = app.getString(R.string.joshige_url);
        // The server knows session "old" with SNS id 200002, the code the test later submits
        // successfully.
        server.server.addSession("old", "200002");

        NonmemberActivity top = Robolectric.buildActivity(NonmemberActivity.class).setup().get();
        top.findViewById(R.id.nonmemberTopTransferButton).performClick();
        // The activity start is polled for because it may come later than the click; peek leaves
        // the intent for the next line to take.
        TestSupport.waitFor("game view", () -> shadowOf(top).peekNextStartedActivity() != null);
        Intent next = shadowOf(top).getNextStartedActivity();
        WebviewActivity web = Robolectric.buildActivity(WebviewActivity.class, next).setup().get();
        WebView webView = web.findViewById(R.id.webView);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertEquals(j + "transfer/start?app_id=mirror", shadowOf(webView).getLastLoadedUrl());

        // A code the server does not know: the error dialog, whose "yes" opens the start page again.
        assertTrue(client.shouldOverrideUrlLoading(webView, submit(j + "transfer/submit?code=999")));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.confirmation_error_title), shadowOf(error).getTitle().toString());
        click(error);
        assertEquals(j + "transfer/start?app_id=mirror", shadowOf(webView).getLastLoadedUrl());

        assertTrue(client.shouldOverrideUrlLoading(webView, submit(j + "transfer/submit?code=200002")));
        JsgCommonHelper common = new JsgCommonHelper(app);
        // Reloads from stored preferences into a new helper, so the check sees the persisted id
        // and not an activity's memory.
        Preference.loadAppStartData(common);
        assertEquals("200002", common.getAppSnsId());
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.confirmation_title), shadowOf(done).getTitle().toString());
        click(done);
        // The transfer flag is read after the dialog's click has run on the main looper, which
        // click idles.
        assertFalse(BaseActivity.checkTransfer());
        assertEquals(j + "top?app_id=mirror", shadowOf(webView).getLastLoadedUrl());
        // The session check is posted in the background after the top loads, so the test waits for
        // the first post.
        TestSupport.waitFor("session check", () -> !server.server.getPosts("app/session_check").isEmpty());
        Map<String, String> check = server.server.getPosts("app/session_check").get(0);
        // Joined into one string so a failure shows the call kind and the SNS id the server maps
        // the posted session to together.
        assertEquals("1 200002", check.get("call_kind") + " " + server.server.getSnsIdOfSession(check.get("app_session_id")));
    }

    /** The engine sends the page's form and keeps the cookie of the redirect it gets. */
    private static String submit(String url) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        // Without this the connection would follow the redirect and the Location header of the
        // server's answer would be lost.
        con.setInstanceFollowRedirects(false);
        // Reading the first header sends the request.
        String location = con.getHeaderField("Location");
        String cookie = con.getHeaderField("Set-Cookie");
        if (cookie != null) {
            // The cookie is filed under the redirect target, so code reading cookies for that URL
            // through CookieManager sees it as after a real redirect.
            CookieManager.getInstance().setCookie(location, cookie);
        }
        return location;
    }

    private static void click(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the button posted, such as loading a page or starting an activity,
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
