/*
 * Runs the purchase flow end to end under Robolectric. A charge request URL handed to the game
 * view's WebViewClient starts ChargeActivity, which talks to the StandInBillingService bound for
 * the store intent. Its result goes back to the game view, which posts the settlement to the local
 * server. The helpers replay that path in order: runCharge starts the requested ChargeActivity
 * and, for a buy flow, the StandInBuyActivity screen; finishCharge returns the result;
 * postAndNotify sends the captured POST and feeds the redirect back to the client. sentResult and
 * log read what the server received, and startGameView can be called again to act as a fresh
 * process.
 */
package com.renralia.joshige.mirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.vending.billing.StandInBillingService;
import com.android.vending.billing.StandInBuyActivity;
import com.renralia.joshige.mirror.util.JsgChargeHelper;
import com.renralia.joshige.mirror.util.JsgCommonHelper;
import com.renralia.joshige.mirror.util.Preference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Jobs 12 and 16: purchase from the page through ChargeActivity and the billing stand-in, and the
 * charge logs at their moments; then the retry and error dialog rules of the game view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.PostingWebView.class)
public class PurchaseTest {

    /**
     * The server is running before setUp, so the game view's start-up requests reach it.
     */
    @Rule
    public TestSupport.Server server = new TestSupport.Server();

    /**
     * Field initialisers run for each test instance, so j is read from resources per test.
     */
    Application app = RuntimeEnvironment.getApplication();
    String j = app.getString(R.string.joshige_url);
    /**
     * The controller is kept so tests can pause and resume the game view around a charge.
     */
    ActivityController<WebviewActivity> controller;
    WebviewActivity web;
    WebView webView;
    /**
     * Tests call the client's callbacks directly, because the shadow WebView runs no page events
     * of its own.
     */
    WebViewClient client;

    @Before
    public void setUp() {
        // Storage permissions are granted before the game view is built, as the app has them at
        // that point.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The start page j+"top" is stored before the view starts, so its first load is the top
        // page.
        Preference.saveCallbackUrl(j + "top");
        JsgCommonHelper common = new JsgCommonHelper(app);
        common.setAppSnsId("100001");
        Preference.saveAppStartData(common);
        startGameView();
    }

    /** A new process: the game view on the top page, the app's static state as at start. */
    void startGameView() {
        // The statics are reset first so that a second call within a test starts like a new
        // process, free of flags set by the earlier flow.
        TestSupport.resetAppStatics();
        // setup() takes the activity through create, start and resume, so the WebView and its
        // client exist afterwards.
        controller = Robolectric.buildActivity(WebviewActivity.class).setup();
        web = controller.get();
        webView = web.findViewById(R.id.webView);
        client = shadowOf(webView).getWebViewClient();
    }

    @Test
    public void unpaidPurchasePostsNotPaidResultAndEndsOnCompletionPage() throws Exception {
        TestSupport.bindBilling(new StandInBillingService(app));
        // A true return means the app handled the charge URL itself rather than loading it.
        assertTrue(client.shouldOverrideUrlLoading(webView, chargeRequest("mirror_item_001")));
        // With a plain StandInBillingService the buy screen ends without payment, which the stored
        // response code of 1 reflects.
        finishCharge(runCharge(true));
        assertEquals(1, new JsgChargeHelper(app, "mirror", "1", "0").getResponseCode());
        // charge_start_history carries the u_charge_info_id from the request, the sns_id from
        // setUp and app_version 51.
        assertEquals("77 100001 51", fields(new JSONObject(log("charge_start_history")), "u_charge_info_id", "sns_id", "app_version"));

        postAndNotify();
        // The posted result has settlement_status 1 here, where the paid test expects 0, and it
        // keeps the request's id and sns_id.
        assertEquals("1 77 100001 2", fields(sentResult(), "settlement_status", "u_charge_info_id", "sns_id", "call_back_type"));
        TestSupport.waitFor("completion page", () -> lastUrl().contains("/site/purchase/complete"));
        client.onPageFinished(webView, lastUrl());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());   // no billing error for "canceled"
    }

    @Test
    public void productTheStoreDoesNotSellEndsAsNotPaid() throws Exception {
        TestSupport.bindBilling(new StandInBillingService(app));
        assertTrue(client.shouldOverrideUrlLoading(webView, chargeRequest("mirror_item_999")));
        finishCharge(runCharge(false));   // the buy flow cannot start
        postAndNotify();
        // Status 2 and Play Store error code 4 are sent when the buy flow cannot start for an
        // unsold product.
        assertEquals("2 77 4", fields(sentResult(), "settlement_status", "u_charge_info_id", "play_store_error_code"));
        // The stored action returns to 0 once the flow ends; the test polls because it changes
        // only after the redirect is handled.
        TestSupport.waitFor("flow ended", () -> new JsgChargeHelper(app, "mirror", "1", "0").getAction() == 0);
        TestSupport.waitFor("callback page", () -> lastUrl().contains("/site/purchase/complete"));
        client.onPageFinished(webView, lastUrl());
        // Unlike the unpaid case, this response code shows the billing error dialog when the
        // callback page finishes.
        clickOk(app.getString(R.string.billing_error_message));
        // A new request after the error still reaches the buy screen, so the failed flow left
        // nothing blocking.
        assertTrue(client.shouldOverrideUrlLoading(webView, chargeRequest("mirror_item_001")));
        finishCharge(runCharge(true));   // the next purchase is taken
    }

    @Test
    public void paidPurchaseIsNoticedConsumedAndCompleted() throws Exception {
        PaidBilling billing = new PaidBilling(app, "mirror_item_002");
        TestSupport.bindBilling(billing);
        assertTrue(client.shouldOverrideUrlLoading(webView, chargeRequest("mirror_item_002")));
        // With the product already owned, ChargeActivity finishes without the buy screen.
        finishCharge(runCharge(false));
        postAndNotify();
        assertEquals(0, sentResult().getInt("settlement_status"));
        // A second ChargeActivity runs after the paid settlement; once it ends, the owned list is
        // empty, which shows the purchase was consumed.
        finishCharge(runCharge(false));
        TestSupport.waitFor("completion page", () -> lastUrl().contains("/site/purchase/complete"));
        assertTrue(billing.owned().isEmpty());
    }

    @Test
    public void billingSetupTimeoutShowsToast() throws Exception {
        TestSupport.bindBilling(new StandInBillingService(app) {
            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) {
                try {
                    // The 10.5 s delay must exceed the app's setup timer, and the 15 s limit of
                    // waitFor must exceed the delay.
                    Thread.sleep(10500);   // a store that answers too late
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return super.isBillingSupported(apiVersion, packageName, type);
            }
        });
        client.shouldOverrideUrlLoading(webView, chargeRequest("mirror_item_001"));
        // The game view is paused while ChargeActivity runs and resumed after its result, as when
        // another activity covers it.
        controller.pause();
        finishCharge(runCharge(false));
        controller.resume();
        // The toast text is error_occurred followed by the id and ")", here ending in "77)".
        TestSupport.waitFor("toast", () -> (app.getString(R.string.error_occurred) + "77)").equals(ShadowToast.getTextOfLatestToast()));
        // The start_helper_timer log names the step the setup was at, "new IabHelper", with the
        // charge id.
        assertEquals("new IabHelper 77", fields(new JSONObject(log("start_helper_timer")), "helper_step_progress", "u_charge_info_id"));
    }

    @Test
    public void interruptedPurchaseIsOfferedAgainOnTopPage() throws Exception {
        TestSupport.bindBilling(new PaidBilling(app, "mirror_item_003"));
        client.shouldOverrideUrlLoading(webView, chargeRequest("mirror_item_003"));
        ChargeActivity charge = runCharge(false);
        TestSupport.waitFor("charge end", charge::isFinishing);   // the process ends before the result comes back

        // A new controller, WebView and client replace the old ones, and the statics are reset, so
        // only stored data carries the unfinished purchase over.
        startGameView();
        // Starting a page on the new view runs the check that offers the stored purchase again.
        client.onPageStarted(webView, lastUrl(), null);
        clickOk(app.getString(R.string.purchase_resume_message) + "77)");
        // After OK, the settlement is posted and a further ChargeActivity consumes the owned item.
        postAndNotify();
        finishCharge(runCharge(false));
        TestSupport.waitFor("item dialog", () -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Once the item dialog is confirmed, the game view goes back to the top page with
        // app_id=mirror.
        clickOk(app.getString(R.string.undownloaded_downloaded_message));
        assertEquals(j + "top?app_id=mirror", lastUrl());
    }

    @Test
    public void restartIncompleteFindsNothingOwned() {
        TestSupport.bindBilling(new StandInBillingService(app));
        // The restartIncomplete request first asks for confirmation; the positive button then
        // starts ChargeActivity.
        assertTrue(client.shouldOverrideUrlLoading(webView, "nativeapi://purchase/restartIncomplete?callback=cb"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ChargeActivity charge = runCharge(false);
        // With nothing owned, ChargeActivity shows this message, and pressing OK finishes it.
        clickOk("\u4e2d\u65ad\u3055\u308c\u305f\u8cfc\u5165\u304c\u3042\u308a\u307e\u305b\u3093");
        assertTrue(charge.isFinishing());
    }

    @Test
    public void problemReportIsPostedOncePerLogFlag() throws Exception {
        // The server is told to return log flag "1", and the view is restarted so that its
        // start-up request fetches the flag.
        server.server.setLogFlag("1");
        startGameView();
        // The flag is stored in the joshigelog preferences; page events before that would not
        // report.
        TestSupport.waitFor("log flag", () -> "1".equals(app.getSharedPreferences("joshigelog", Context.MODE_PRIVATE).getString("log_flag", "")));
        client.onPageStarted(webView, lastUrl(), null);
        // Two page starts with the flag set should still produce a single report.
        client.onPageStarted(webView, lastUrl(), null);
        JSONObject report = new JSONObject(log("problem_report"));
        // With no purchase pending, the report carries product_id "blank" and a remaining
        // transaction count of 0.
        assertEquals("blank 0 mirror 51", fields(report, "product_id", "rest_transaction_count", "app_id", "app_version"));
        // A duplicate post cannot be waited for, so the test sleeps briefly to give one time to
        // arrive before counting.
        Thread.sleep(500);
        assertEquals(1, server.server.getPosts("android_app/problem_report").size());
    }

    @Test
    public void retriesAreCountedThenGivenUp() throws Exception {
        TestSupport.bindBilling(new StandInBillingService(app));
        client.shouldOverrideUrlLoading(webView, chargeRequest("mirror_item_001"));
        finishCharge(runCharge(true));
        for (int i = 0; i < 4; i++) {   // the platform could not take the result
            client.shouldOverrideUrlLoading(webView, JsgChargeHelper.JSG_URL_CHARGE_RESPONSE_ERROR + "?status=1&u_charge_info_id=77");
        }
        TestSupport.PostingWebView shadow = Shadow.extract(webView);
        // One post is the original settlement, and the first three error redirects each retry it;
        // the fourth gives up, so posts total 1 + 3 and the page reloads once.
        assertEquals(1 + 3, shadow.posts.size());
        assertEquals(1, shadow.getReloadInvocations());
        // Giving up also returns the stored action to 0.
        assertEquals(0, new JsgChargeHelper(app, "mirror", "1", "0").getAction());
    }

    @Test
    public void reconnectsComeBackUntilGivenUp() throws Exception {
        // Fresh data: no store answer and no signature, so a request with no product reconnects.
        TestSupport.bindBilling(new StandInBillingService(app));
        // An empty product id leads ChargeActivity to reconnect, and each reconnect starts a new
        // ChargeActivity from the game view.
        client.shouldOverrideUrlLoading(webView, chargeRequest(""));
        for (int i = 0; i < 5; i++) {
            finishCharge(runCharge(false));
        }
        // After five rounds no further ChargeActivity is started; the page reloads once instead.
        assertEquals(null, shadowOf(web).getNextStartedActivityForResult());
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        JsgChargeHelper stored = new JsgChargeHelper(app, "mirror", "1", "0");
        // Action 0 and an empty stored request URL give "0 " with a trailing space, which shows
        // the flow data was cleared.
        assertEquals("0 ", stored.getAction() + " " + stored.loadRequestUrl());
        // The view behind the menu popup is hidden again.
        assertEquals(View.GONE, web.findViewById(R.id.menupopbackView).getVisibility());

        // The flow has ended: the next request opens the store and ends as an unpaid purchase.
        assertTrue(client.shouldOverrideUrlLoading(webView, chargeRequest("mirror_item_002")));
        finishCharge(runCharge(true));
        postAndNotify();
        assertEquals(1, sentResult().getInt("settlement_status"));
        TestSupport.waitFor("callback page", () -> lastUrl().contains("/site/purchase/complete"));
    }

    @Test
    public void billingErrorDialogFollowsResponseCode() {
        // Pairs of response code and help page: after the dialog, code 7 leads to help/billing and
        // code 6 to help/contact.
        String[] codesAndPages = {"7", "help/billing", "6", "help/contact"};
        for (int i = 0; i < codesAndPages.length; i += 2) {
            // The static code is set directly, in place of a real failed charge, before the error
            // page finishes.
            WebviewActivity.chargeErrorReponseCode = Integer.parseInt(codesAndPages[i]);
            client.onPageFinished(webView, JsgChargeHelper.JSG_URL_CHARGE_RESPONSE_ERROR);
            clickOk(app.getString(R.string.billing_error_message));
            assertEquals(j + codesAndPages[i + 1] + "?app_id=mirror", lastUrl());
        }
    }

    /** Starts the ChargeActivity the game view asked for; a buy flow goes through the store's screen. */
    ChargeActivity runCharge(boolean buyFlow) {
        // The test waits for the game view's startActivityForResult; getNext then removes that
        // entry, so the next call sees the following request.
        TestSupport.waitFor("ChargeActivity", () -> shadowOf(web).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(web).getNextStartedActivityForResult();
        assertEquals(ChargeActivity.class.getName(), started.intent.getComponent().getClassName());
        // The activity is built from the requested intent, so ChargeActivity gets the game view's
        // extras.
        ChargeActivity charge = Robolectric.buildActivity(ChargeActivity.class, started.intent).setup().get();
        if (buyFlow) {
            // ChargeActivity starts the buy screen through an IntentSender; its request code is
            // kept to route the screen's result back.
            TestSupport.waitFor("buy flow", () -> shadowOf(charge).getLastIntentSenderRequest() != null);
            int requestCode = shadowOf(charge).getLastIntentSenderRequest().requestCode;
            // The store screen is built from the intent the application was asked to start, and
            // its result code and data go to ChargeActivity's onActivityResult.
            Activity store = Robolectric.buildActivity(StandInBuyActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
            shadowOf(charge).callOnActivityResult(requestCode, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
        }
        return charge;
    }

    /** Hands the finished ChargeActivity's result back to the game view, as the host does. */
    void finishCharge(ChargeActivity charge) {
        TestSupport.waitFor("charge end", charge::isFinishing);
        // receiveResult matches the original intent to the game view's pending request and calls
        // its onActivityResult.
        shadowOf(web).receiveResult(charge.getIntent(), shadowOf(charge).getResultCode(), shadowOf(charge).getResultIntent());
    }

    /** The engine sends the page's POST and hands the redirect to the WebViewClient. */
    void postAndNotify() throws Exception {
        TestSupport.PostingWebView shadow = Shadow.extract(webView);
        HttpURLConnection con = (HttpURLConnection) new URL(shadow.postedUrl).openConnection();
        // Redirects are not followed, so the Location header can be read and handed to the client
        // as the WebView would.
        con.setInstanceFollowRedirects(false);
        con.setDoOutput(true);
        con.getOutputStream().write(shadow.postedData);
        String location = con.getHeaderField("Location");
        // The location is passed as the assertion message so a wrong redirect shows up in the
        // failure.
        assertTrue(location, location.startsWith(JsgChargeHelper.JSG_URL_CHARGE_RESPONSE));
        assertTrue(client.shouldOverrideUrlLoading(webView, location));
    }

    JSONObject sentResult() throws Exception {
        // Only the first post to charge/chargeResponse is read, so each test checks the result of
        // its first settlement.
        String sent = server.server.getPosts("charge/chargeResponse").get(0).get("send_data");
        // '_' is turned back into '+', undoing the swap in chargeRequest, before standard Base64
        // decoding.
        return new JSONObject(new String(Base64.decode(sent.replace('_', '+'), Base64.NO_WRAP), "UTF-8"));
    }

    /** The send_data of the charge log posted to android_app/(name). */
    String log(String name) {
        // The test waits for the first post under this name and returns its send_data; it fails
        // after the waitFor limit if none arrives.
        TestSupport.waitFor(name, () -> !server.server.getPosts("android_app/" + name).isEmpty());
        return server.server.getPosts("android_app/" + name).get(0).get("send_data");
    }

    String lastUrl() {
        // valueOf turns a null last URL into the string "null", so contains checks on it fail
        // rather than throw.
        return String.valueOf(shadowOf(webView).getLastLoadedUrl());
    }

    String chargeRequest(String product) throws Exception {
        // The request JSON fixes sns_id 100001 and u_charge_info_id 77, and carries the
        // URL-encoded callback to charge/chargeResponse.
        String json = "{\"sns_id\":\"100001\",\"u_charge_info_id\":\"77\",\"product_id\":\"" + product
                + "\",\"call_back\":\"" + URLEncoder.encode(j + "charge/chargeResponse", "UTF-8") + "\"}";
        // The payload is Base64 without line wraps, with '+' replaced by '_' so it travels inside
        // the URL.
        return JsgChargeHelper.JSG_URL_CHARGE_REQUEST
                + Base64.encodeToString(json.getBytes("UTF-8"), Base64.NO_WRAP).replace('+', '_');
    }

    static void clickOk(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted before the caller's next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The named values of a JSON object, space-separated. */
    static String fields(JSONObject json, String... names) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (String name : names) {
            sb.append(sb.length() == 0 ? "" : " ").append(json.get(name));
        }
        return sb.toString();
    }

    /** The store as for a user who has paid for the product and not yet consumed it. */
    static class PaidBilling extends StandInBillingService {
        PaidBilling(Context context, String productId) {
            super(context);
            ownedPurchases.add("{\"orderId\":\"GPA.1\",\"productId\":\"" + productId
                    + "\",\"purchaseToken\":\"token-1\",\"developerPayload\":\"77\"}");
        }

        /**
         * owned returns the service's own list, so a consumed purchase shows up as an empty list.
         */
        java.util.List<String> owned() {
            return ownedPurchases;
        }
    }
}
