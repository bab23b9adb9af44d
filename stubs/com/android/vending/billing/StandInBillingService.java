/*
 * Stand-in for the Play Store's billing service (the binder behind
 * com.android.vending.billing.InAppBillingService.BIND). It knows a small product catalogue and
 * answers as for a user who has paid for nothing: no purchases, every buy flow ends unpaid.
 * Tests that need owned items fill ownedPurchases in a subclass.
 */
package com.android.vending.billing;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** In-process billing service for the host (Robolectric) to hand out from bindService. */
public class StandInBillingService extends IInAppBillingService.Stub {

    static final String TAG = "StandInBilling";

    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_ITEM_UNAVAILABLE = 4;
    public static final int RESULT_DEVELOPER_ERROR = 5;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    public static final String TYPE_INAPP = "inapp";
    public static final String TYPE_SUBS = "subs";

    /** The catalogue: in-app product id -> price in yen. */
    public static final Map<String, Integer> CATALOGUE;
    static {
        Map<String, Integer> m = new LinkedHashMap<String, Integer>();
        m.put("mirror_item_001", 120);
        m.put("mirror_item_002", 360);
        m.put("mirror_item_003", 600);
        CATALOGUE = Collections.unmodifiableMap(m);
    }
    public static final String CURRENCY = "JPY";

    /**
     * Owned, unconsumed purchases as purchase-data JSON strings (at least productId and
     * purchaseToken). Empty: the user has paid for nothing.
     */
    protected final List<String> ownedPurchases = new ArrayList<String>();

    private final Context context;

    /** Uses the running application as the context for buy intents. */
    public StandInBillingService() {
        this(null);
    }

    public StandInBillingService(Context context) {
        this.context = context;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        if (apiVersion < 3) {
            return RESULT_BILLING_UNAVAILABLE;
        }
        if (TYPE_INAPP.equals(type) || TYPE_SUBS.equals(type)) {
            return RESULT_OK;
        }
        return RESULT_DEVELOPER_ERROR;
    }

    /** Details of the catalogue products named in "ITEM_ID_LIST"; unknown ids are left out. */
    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle result = new Bundle();
        ArrayList<String> ids = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (ids == null) {
            result.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
            return result;
        }
        ArrayList<String> details = new ArrayList<String>();
        if (TYPE_INAPP.equals(type)) {
            for (String id : ids) {
                Integer yen = CATALOGUE.get(id);
                if (yen != null) {
                    details.add(skuDetails(id, yen).toString());
                }
            }
        }
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    /** A pending intent for StandInBuyActivity, which ends every purchase unpaid. */
    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Bundle result = new Bundle();
        if (!TYPE_INAPP.equals(type) || !CATALOGUE.containsKey(sku)) {
            result.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
            return result;
        }
        if (findOwned(sku, "productId") != null) {
            result.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
            return result;
        }
        Context ctx = context != null ? context : currentApplication();
        if (ctx == null) {
            result.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
            return result;
        }
        Intent buy = new Intent(ctx, StandInBuyActivity.class);
        buy.putExtra(StandInBuyActivity.EXTRA_SKU, sku);
        buy.putExtra(StandInBuyActivity.EXTRA_PAYLOAD, developerPayload);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= 23) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(ctx, 0, buy, flags));
        Log.i(TAG, "buy intent for " + sku);
        return result;
    }

    /** The owned purchases of type "inapp" (none unless a subclass adds some), signed; no paging. */
    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> items = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        if (TYPE_INAPP.equals(type)) {
            synchronized (ownedPurchases) {
                for (String json : ownedPurchases) {
                    items.add(field(json, "productId"));
                    data.add(json);
                    // No store key here: a marker in place of the store's signature (never empty).
                    signatures.add("standin-signature-" + Integer.toHexString(json.hashCode()));
                }
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        result.putString("INAPP_CONTINUATION_TOKEN", null);
        return result;
    }

    /** Removes the owned purchase with this token (0), or answers 8 when none has it. */
    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        synchronized (ownedPurchases) {
            String owned = purchaseToken == null ? null : findOwned(purchaseToken, "purchaseToken");
            if (owned == null) {
                Log.i(TAG, "consume of unowned token " + purchaseToken);
                return RESULT_ITEM_NOT_OWNED;
            }
            ownedPurchases.remove(owned);
            Log.i(TAG, "consumed " + field(owned, "productId"));
            return RESULT_OK;
        }
    }

    /** The JSON details of one catalogue product, in the store's field names. */
    protected JSONObject skuDetails(String productId, int yen) {
        JSONObject o = new JSONObject();
        try {
            o.put("productId", productId);
            o.put("type", TYPE_INAPP);
            o.put("price", "\u00a5" + yen);
            o.put("price_amount_micros", yen * 1000000L);
            o.put("price_currency_code", CURRENCY);
            o.put("title", "Item " + productId);
            o.put("description", "Item " + productId);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    /** The owned purchase whose field equals value, or null. */
    private String findOwned(String value, String name) {
        synchronized (ownedPurchases) {
            for (String json : ownedPurchases) {
                if (value.equals(field(json, name))) {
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

    /** The running application (set by the host), or null when there is none. */
    private static Context currentApplication() {
        try {
            Object app = Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return app instanceof Application ? (Application) app : null;
        } catch (Exception e) {
            return null;
        }
    }
}
