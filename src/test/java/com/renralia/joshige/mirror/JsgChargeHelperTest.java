package com.renralia.joshige.mirror;

import static com.renralia.joshige.mirror.util.JsgChargeHelper.JSG_URL_CHARGE_REQUEST;
import static com.renralia.joshige.mirror.util.JsgChargeHelper.JSG_URL_CHARGE_RESPONSE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.renralia.joshige.mirror.util.JsgChargeHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLEncoder;

/** The send_data rules of JsgChargeHelper and the results of the site's charge notice. */
@RunWith(RobolectricTestRunner.class)
public class JsgChargeHelperTest {

    // advertisement flag "1": no ad event after a notice
    private final JsgChargeHelper helper = new JsgChargeHelper(RuntimeEnvironment.getApplication(), "mirror", "1", "0");

    @Test
    public void requestIsParsedAndResultEncodedByResponseCode() throws Exception {
        String request = JSG_URL_CHARGE_REQUEST + encode("{\"sns_id\":\"100001\",\"u_charge_info_id\":\"10\","
                + "\"product_id\":\"mirror_item_001\",\"call_back\":\"http%3A%2F%2Fh%2F~cb\"}");
        assertTrue(request.contains("_"));   // a '+' of the Base64 text
        assertEquals(JsgChargeHelper.JSG_HANDLING_SUCCESS, helper.handlingJsgUrl(request));
        assertEquals(JsgChargeHelper.ACTION_CHARGE_REQUEST, helper.getAction());
        assertEquals("100001 10 mirror_item_001 http://h/~cb",
                helper.getSnsId() + " " + helper.getChargeInfoId() + " " + helper.getProductId() + " " + helper.getCallBackUrl());
        assertEquals(JsgChargeHelper.JSG_HANDLING_RESTART, helper.handlingJsgUrl(request));   // one at a time

        helper.setAction(JsgChargeHelper.ACTION_CHARGE_JSG_RESPONSE);
        helper.setPurchaseDate("{\"productId\":\"mirror_item_001\",\"developerPayload\":\"P10\"}");
        assertEquals("0 P10 0", result(0));   // paid: the charge id of the purchase
        assertEquals("1 10 0", result(1));
        assertEquals("2 10 6", result(6));

        helper.setAction(JsgChargeHelper.ACTION_CHARGE_WAIT);
        helper.saveData();
        helper.handlingJsgUrl(JSG_URL_CHARGE_REQUEST + encode("{\"sns_id\":\"100001\",\"u_charge_info_id\":\"11\"}"));
        assertEquals(JsgChargeHelper.ACTION_CHARGE_JSG_RESPONSE, helper.getAction());   // no product: answered at once
    }

    @Test
    public void noticeIsParsedAndSiteResultsDecideTheNextStep() throws Exception {
        helper.setAction(JsgChargeHelper.ACTION_CHARGE_JSG_RESPONSE);
        helper.handlingJsgUrl(JSG_URL_CHARGE_RESPONSE + URLEncoder.encode("{\"status\":\"0\",\"settlement_status\":\"0\","
                + "\"settlement_id\":\"5\",\"sns_id\":\"100001\",\"next_get_url\":\"http://h/next\",\"ifrs_flag\":\"0\"}", "UTF-8"));
        assertEquals(JsgChargeHelper.ACTION_CHARGE_SITE_RESPONSE, helper.getAction());
        assertEquals("http://h/next", helper.getResponseNextUrl());
        assertEquals("5", new JSONObject(helper.returnSiteParamList()).getString("settlement_id"));

        assertEquals("1 4", notice("1", "data", "sig"));    // paid: on to the consume
        assertEquals("2 3", notice("1", "data", ""));       // paid without a signature: error
        assertEquals("1 5", notice("2", "", ""));           // canceled: complete
        // system error: wait while an incomplete purchase is settled, else retry once, then complete
        WebviewActivity.incompleteSettlementing = true;
        WebviewActivity.retryProcess = true;
        assertEquals("1 0", notice("4", "", ""));
        assertEquals("3 3", notice("4", "", ""));
        assertEquals("1 5", notice("4", "", ""));
        assertEquals("2 3", notice("6", "data", "sig"));    // unknown result
        helper.setAction(JsgChargeHelper.ACTION_CHARGE_WAIT);
        assertEquals(JsgChargeHelper.JSG_HANDLING_RESTART, helper.chargeNotice("{\"result\":\"1\",\"call_back\":\"x\"}"));
    }

    /** "handling action" of a site notice in the site response step. */
    private String notice(String result, String data, String signature) {
        helper.setAction(JsgChargeHelper.ACTION_CHARGE_SITE_RESPONSE);
        helper.setPurchaseDate(data);
        helper.setSignatureData(signature);
        helper.saveData();
        int handling = helper.chargeNotice("{\"result\":\"" + result + "\",\"call_back\":\"http%3A%2F%2Fh%2Fdone\"}");
        return handling + " " + helper.getAction();
    }

    /** Settlement status, charge id and error code of the send_data posted for a store response code. */
    private String result(int responseCode) throws Exception {
        helper.setResponseCode(responseCode);
        helper.saveResponseData();
        String sent = helper.returnParamList().substring("send_data=".length()).replace('_', '+');
        return PurchaseTest.fields(new JSONObject(new String(Base64.decode(sent, Base64.NO_WRAP), "UTF-8")),
                "settlement_status", "u_charge_info_id", "play_store_error_code");
    }

    private static String encode(String json) throws Exception {
        return Base64.encodeToString(json.getBytes("UTF-8"), Base64.NO_WRAP).replace('+', '_');
    }
}
