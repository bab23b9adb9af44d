/*
 * Stand-in for the Play Store's billing service (the binder behind
 * com.android.vending.billing.InAppBillingService.BIND). It knows a small product catalogue and
 * answers as for a user who has paid for nothing: no purchases, every buy flow ends unpaid.
 * Tests that need owned items fill ownedPurchases in a subclass.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** In-process billing service for the host (Robolectric) to hand out from bindService. */
public class StandInBillingService extends IInAppBillingService.Stub {

    static final String TAG = "StandInBilling";

    private static final int RESULT_OK = 0;
    static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_DEVELOPER_ERROR = 5;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int RESULT_ITEM_NOT_OWNED = 8;
    private static final String INAPP = "inapp";

    /** The catalogue: in-app product id -> price in yen. */
    private static final Map<String, Integer> CATALOGUE = new LinkedHashMap<String, Integer>();
    static {
        CATALOGUE.put("mirror_item_001", 120);
        CATALOGUE.put("mirror_item_002", 360);
        CATALOGUE.put("mirror_item_003", 600);
    }

    /**
     * Owned, unconsumed purchases as purchase-data JSON strings (at least productId and
     * purchaseToken). Empty: the user has paid for nothing.
     */
    protected final List<String> ownedPurchases = new ArrayList<String>();

    private final Context context;

    public StandInBillingService(Context context) {
        this.context = context;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return INAPP.equals(type) ? RESULT_OK : RESULT_DEVELOPER_ERROR;
    }

    /** Details of the catalogue products named in "ITEM_ID_LIST"; unknown ids are left out. */
    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String id : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            Integer yen = CATALOGUE.get(id);
            if (yen != null) {
                try {
                    details.add(new JSONObject().put("productId", id).put("type", INAPP)
                            .put("price", "\u00a5" + yen).put("price_amount_micros", yen * 1000000L)
                            .put("price_currency_code", "JPY").toString());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    /** A pending intent for StandInBuyActivity, which ends every purchase unpaid. */
    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Bundle result = new Bundle();
        if (!INAPP.equals(type) || !CATALOGUE.containsKey(sku)) {
            result.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
        } else if (findOwned(sku, "productId") != null) {
            result.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
        } else {
            Intent buy = new Intent(context, StandInBuyActivity.class).putExtra("sku", sku);
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buy,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return result;
    }

    /** The owned purchases (none unless a subclass adds some), signed; no paging. */
    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> items = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        synchronized (ownedPurchases) {
            for (String json : ownedPurchases) {
                items.add(field(json, "productId"));
                data.add(json);
                // No store key here: a marker in place of the store's signature (never empty).
                signatures.add("standin-signature-" + Integer.toHexString(json.hashCode()));
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    /** Removes the owned purchase with this token (0), or answers 8 when none has it. */
    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        synchronized (ownedPurchases) {
            String owned = findOwned(purchaseToken, "purchaseToken");
            if (owned == null) {
                Log.i(TAG, "consume of unowned token " + purchaseToken);
                return RESULT_ITEM_NOT_OWNED;
            }
            ownedPurchases.remove(owned);
            Log.i(TAG, "consumed " + field(owned, "productId"));
            return RESULT_OK;
        }
    }

    /** The owned purchase whose field equals value, or null. */
    private String findOwned(String value, String name) {
        synchronized (ownedPurchases) {
            for (String json : ownedPurchases) {
                if (field(json, name).equals(value)) {
                    return json;
                }
            }
        }
        return null;
    }

    private static String field(String json, String name) {
        try {
            return new JSONObject(json).optString(name, "");
        } catch (JSONException e) {
            return "";
        }
    }
}
