package com.renralia.joshige.mirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Base64;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Job 12: purchase from the page through ChargeActivity and the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PurchaseTest.PostingWebView.class)
public class PurchaseTest {

    @Rule
    public TestSupport.Server server = new TestSupport.Server();

    private Application app;
    private String j;
    private WebviewActivity web;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        j = app.getString(R.string.joshige_url);
        Preference.saveCallbackUrl(j + "top");
        JsgCommonHelper common = new JsgCommonHelper(app);
        common.setAppSnsId("100001");
        Preference.saveAppStartData(common);
        web = Robolectric.buildActivity(WebviewActivity.class).setup().get();
        webView = web.findViewById(R.id.webView);
        client = shadowOf(webView).getWebViewClient();
    }

    @Test
    public void unpaidPurchasePostsNotPaidResultAndEndsOnCompletionPage() throws Exception {
        TestSupport.bindBilling(new StandInBillingService(app));
        assertTrue(client.shouldOverrideUrlLoading(webView, chargeRequest("mirror_item_001")));
        runChargeActivity(true);
        assertEquals(1, new JsgChargeHelper(app, "mirror", "0", "0").getResponseCode());

        postAndNotify();
        Map<String, String> sent = sentResult();
        assertEquals("1", sent.get("settlement_status"));
        assertEquals("77", sent.get("u_charge_info_id"));
        assertEquals("100001", sent.get("sns_id"));
        assertEquals("2", sent.get("call_back_type"));
        TestSupport.waitFor("completion page", () -> String.valueOf(shadowOf(webView).getLastLoadedUrl()).contains("purchase/complete"));
        client.onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void paidPurchaseIsNoticedConsumedAndCompleted() throws Exception {
        PaidBilling billing = new PaidBilling(app, "mirror_item_002");
        TestSupport.bindBilling(billing);
        assertTrue(client.shouldOverrideUrlLoading(webView, chargeRequest("mirror_item_002")));
        runChargeActivity(false);
        postAndNotify();
        assertEquals("0", sentResult().get("settlement_status"));
        runChargeActivity(false);
        TestSupport.waitFor("completion page", () -> String.valueOf(shadowOf(webView).getLastLoadedUrl()).contains("purchase/complete"));
        assertTrue(billing.owned().isEmpty());
        assertEquals(0, new JsgChargeHelper(app, "mirror", "0", "0").getAction());
    }

    /** Starts the ChargeActivity the game view asked for; its result goes back as the host sends it. */
    private void runChargeActivity(boolean buyFlow) {
        TestSupport.waitFor("ChargeActivity", () -> shadowOf(web).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult charge = shadowOf(web).getNextStartedActivityForResult();
        assertEquals(ChargeActivity.class.getName(), charge.intent.getComponent().getClassName());
        Activity chargeActivity = Robolectric.buildActivity(ChargeActivity.class, charge.intent).setup().get();
        if (buyFlow) {
            TestSupport.waitFor("buy flow", () -> shadowOf(chargeActivity).getLastIntentSenderRequest() != null);
            int requestCode = shadowOf(chargeActivity).getLastIntentSenderRequest().requestCode;
            Activity store = Robolectric.buildActivity(StandInBuyActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
            shadowOf(chargeActivity).callOnActivityResult(requestCode, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
        }
        TestSupport.waitFor("charge end", chargeActivity::isFinishing);
        shadowOf(web).receiveResult(charge.intent, shadowOf(chargeActivity).getResultCode(), shadowOf(chargeActivity).getResultIntent());
    }

    /** The engine sends the page's POST and hands the redirect to the WebViewClient. */
    private void postAndNotify() throws Exception {
        String location = post(webView);
        assertTrue(location, location.startsWith(JsgChargeHelper.JSG_URL_CHARGE_RESPONSE));
        assertTrue(client.shouldOverrideUrlLoading(webView, location));
    }

    private Map<String, String> sentResult() throws Exception {
        String sent = server.server.getPosts("charge/chargeResponse").get(0).get("send_data");
        JSONObject json = new JSONObject(new String(Base64.decode(sent.replace('_', '+'), Base64.NO_WRAP), "UTF-8"));
        Map<String, String> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, json.getString(key));
        }
        return map;
    }

    private String chargeRequest(String product) throws Exception {
        String json = "{\"sns_id\":\"100001\",\"u_charge_info_id\":\"77\",\"product_id\":\"" + product
                + "\",\"call_back\":\"" + URLEncoder.encode(j + "charge/chargeResponse", "UTF-8") + "\"}";
        return JsgChargeHelper.JSG_URL_CHARGE_REQUEST
                + Base64.encodeToString(json.getBytes("UTF-8"), Base64.NO_WRAP).replace('+', '_');
    }

    /** Sends the page's last POST as the engine would and answers the redirect it gets. */
    private static String post(WebView webView) throws Exception {
        PostingWebView shadow = Shadow.extract(webView);
        HttpURLConnection con = (HttpURLConnection) new URL(shadow.postedUrl).openConnection();
        con.setInstanceFollowRedirects(false);
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        con.getOutputStream().write(shadow.postedData);
        con.getResponseCode();
        return con.getHeaderField("Location");
    }

    /** Robolectric's WebView, which also keeps what postUrl was given. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        String postedUrl;
        byte[] postedData;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            postedData = postData;
        }
    }

    /** The store as for a user who has paid for the product and not yet consumed it. */
    static class PaidBilling extends StandInBillingService {
        PaidBilling(Context context, String productId) {
            super(context);
            ownedPurchases.add("{\"orderId\":\"GPA.1\",\"productId\":\"" + productId
                    + "\",\"purchaseToken\":\"token-1\",\"developerPayload\":\"77\"}");
        }

        List<String> owned() {
            return ownedPurchases;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
            Bundle owned = super.getPurchases(apiVersion, packageName, type, token);
            ArrayList<String> signatures = new ArrayList<>();
            for (String data : owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST")) {
                signatures.add("signature-of-" + data.length());
            }
            owned.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return owned;
        }
    }
}
