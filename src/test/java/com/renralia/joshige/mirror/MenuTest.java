/*
 * Drives the game view's menu panel and options menu under Robolectric. It checks the URL each
 * menu button loads into the WebView, that the local push toggle and cache clearing change stored
 * state, and that menu items and the back key act on the WebView and the activity. A second test
 * sets BaseActivity.transfer and checks that the member buttons load nothing and show the
 * enable_button_message dialog instead. Each test starts the activity itself, so the activity and
 * webView fields must be set before click is used.
 */
package com.renralia.joshige.mirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.renralia.joshige.mirror.download.resource.ResourceInfo;
import com.renralia.joshige.mirror.download.resource.io.ResourceInfoIO;
import com.renralia.joshige.mirror.util.JsgCommonHelper;
import com.renralia.joshige.mirror.util.Preference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

/** Job 7: the menu panel, options menu and back key. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /**
     * Starts the local server before each test on the port named by joshige_url, and stops it
     * after.
     */
    @Rule
    public TestSupport.Server server = new TestSupport.Server();

    /**
     * Assigned by each test right after the activity starts; click reads both fields, so calling
     * it earlier throws a NullPointerException.
     */
    private WebviewActivity activity;
    private WebView webView;

    /** Clicks the view and returns the URL the WebView was given. */
    private String click(int id) {
        activity.findViewById(id).performClick();
        // If the click loaded nothing, getLastLoadedUrl still returns the earlier URL; the
        // transfer test relies on this to see that a button did nothing.
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void menuButtonsLoadTheirPages() throws Exception {
        JsgCommonHelper helper = new JsgCommonHelper(RuntimeEnvironment.getApplication());
        // The sns_id is saved as app start data before the activity is built, so the register-name
        // URL below carries sns_id=100001.
        helper.setAppSnsId("100001");
        Preference.saveAppStartData(helper);
        activity = TestSupport.startGameView();
        webView = activity.findViewById(R.id.webView);
        String j = activity.getString(R.string.joshige_url);
        String s = activity.getString(R.string.site_url);
        View menu = activity.findViewById(R.id.menupopupLayout);

        activity.findViewById(R.id.Button6).performClick();
        assertEquals(View.VISIBLE, menu.getVisibility());
        activity.findViewById(R.id.closeButton).performClick();
        // Closing only takes effect once queued main-looper work runs, so it is awaited with the
        // clock moving rather than checked at once.
        TestSupport.waitFor("menu closed", () -> menu.getVisibility() == View.GONE);

        // The contact, purchase-history and play URLs end in a timestamp that differs per call, so
        // only their prefix is compared; the others are compared whole.
        assertTrue(click(R.id.contactButton).startsWith(s + "/support?timestamp="));
        assertEquals(s + "/profile/name?sns_id=100001", click(R.id.registerNameButton));
        assertEquals(j + "transfer/top?app_id=mirror", click(R.id.transferButton));
        assertEquals(j + "help/device?app_id=mirror", click(R.id.deviceavailableButton));
        assertEquals(j + "help/rules?app_id=mirror", click(R.id.rulesButton));
        assertEquals(j + "help/commercial_transaction?app_id=mirror", click(R.id.commercialtransactionButton));
        assertEquals(j + "help/privacy_policy?app_id=mirror", click(R.id.privacypolicyButton));
        assertTrue(click(R.id.purchaseHistoryButton).startsWith(s + "/purchase_history?timestamp="));
        assertTrue(click(R.id.playButton).startsWith(s + "/aboutplay?timestamp="));

        // local push off, saved on pause
        activity.findViewById(R.id.localPushOnButton).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.localPushOffButton).getVisibility());
        // onPause is called directly because the off state reaches Preference only when the
        // activity pauses.
        activity.onPause();
        assertFalse(Preference.checkLocalPushFlag());
        // Pressing the off button turns the setting back on, which shows at once in the static
        // flag without another pause.
        activity.findViewById(R.id.localPushOffButton).performClick();
        assertTrue(WebviewActivity.localPushButtonSetting);

        // clear cache: asks, then removes the cached sound files and lists
        File cached = new File(activity.getApplicationInfo().dataDir, "se/x.m4a");
        cached.getParentFile().mkdirs();
        new FileOutputStream(cached).close();
        // The entry records the file's path under the key se/x, so resolve can map the key back to
        // the file until the cache is cleared.
        ResourceInfoIO.saveInfo(new ResourceInfo("se/x", cached.getPath()));
        ResourceInfoIO.remove();   // stored as on going to the background
        activity.findViewById(R.id.clearCacheButton).performClick();
        // The clear button only asks; the deletion starts when the positive button of the newest
        // dialog is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Files are deleted after the click handler returns, so the test polls until the file is
        // gone.
        TestSupport.waitFor("cache cleared", () -> !cached.exists());
        assertNull(ResourceInfoIO.resolve("se/x"));
        // what the next process start reads back
        assertFalse(activity.getSharedPreferences("ResourceInfo", 0).getString("seList", "").contains("x.m4a"));

        // options menu and back key
        shadowOf(activity).clickMenuItem(0);
        // Options item 0 reloads the page exactly once.
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        // With history available, the back key is expected to call goBack once on the WebView.
        shadowOf(webView).setCanGoBack(true);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        shadowOf(activity).clickMenuItem(1);
        // Options item 1 finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void transferModeRefusesMemberButtons() {
        // transfer is a static that lives across tests in the same sandbox, so the finally block
        // resets it even when an assertion fails.
        BaseActivity.transfer = true;
        try {
            activity = TestSupport.startGameView();
            webView = activity.findViewById(R.id.webView);
            String message = activity.getString(R.string.enable_button_message);
            for (int id : new int[] {R.id.registerNameButton, R.id.transferButton, R.id.purchaseHistoryButton, R.id.playButton}) {
                // The URL is read before each click; if the same URL is still there afterwards,
                // the button loaded nothing.
                String before = shadowOf(webView).getLastLoadedUrl();
                assertEquals(before, click(id));
                assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
                assertEquals(message, TestSupport.latestDialogMessage());
                // The dialog is dismissed so that, if the next button showed no dialog, the latest
                // dialog would not be showing and the isShowing check would fail.
                ShadowAlertDialog.getLatestAlertDialog().dismiss();
            }
        } finally {
            BaseActivity.transfer = false;
        }
    }
}
