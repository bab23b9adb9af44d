package com.renralia.joshige.mirror.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase as the store reports it: the purchase JSON and its signature, kept as they
 * came so the server can verify them.
 */
public class IabPurchase {
    String mItemId;
    String mToken;
    String mOriginalJson;
    String mSignature;

    /**
     * Reads productId and purchaseToken from the JSON. Null or malformed JSON throws.
     */
    public IabPurchase(String itemType, String json, String signature) throws JSONException {
        if (json == null) {
            throw new JSONException("no purchase data");
        }
        JSONObject o = new JSONObject(json);
        mOriginalJson = json;
        mSignature = signature;
        mItemId = o.optString("productId");
        mToken = o.optString("purchaseToken");
    }

    /** The purchase JSON as received. */
    public String getPurchaseData() { return mOriginalJson; }

    public String getSignatureData() { return mSignature; }

    /** The productId. */
    public String getItemId() { return mItemId; }

    /** The purchaseToken, needed to consume the purchase. */
    public String getToken() { return mToken; }
}
