/*
 * Maps product IDs to their store detail JSON and reads one product's price or currency. Both
 * lookups scan the keys for an exact match. With no match they return 0 or an empty string. A
 * matched entry missing the field throws.
 */
package com.renralia.joshige.mirror.util;

import java.util.Enumeration;
import java.util.Hashtable;

import org.json.JSONObject;

public class ItemInfo extends Hashtable<String, JSONObject>{

    public int getItemPrice(String productid) throws Exception{
        int price = 0;
        for (Enumeration<String> e = keys(); e.hasMoreElements();) {
            String key = e.nextElement();
            if (key.equals(productid)) {
                JSONObject json = get(key);
                long micros = Long.parseLong(json.getString("price_amount_micros"));
                // Micros are divided with integer division and the fraction is dropped. Example:
                // 120000000 gives 120, and 1990000 gives 1.
                price = (int)(micros / 1000000);
                break;
            }
        }

        return price;
    }

    public String getPriceCurrencyCode(String productid) throws Exception{
        String currencyCode = "";
        for (Enumeration<String> e = keys(); e.hasMoreElements();) {
            String key = e.nextElement();
            if (key.equals(productid)) {
                JSONObject json = get(key);
                currencyCode = json.getString("price_currency_code");
                break;
            }
        }
        return currencyCode;
    }

}
